/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a device with its
 * application entities, device extensions and the services it answers DIMSE requests with
 * (setDimseRQHandler; without one, C-FIND, C-MOVE and C-STORE go to the called AE's instance store).
 * Its associations stay in the JVM (ApplicationEntity.connect).
 */
package org.dcm4che3.net;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.conf.api.IApplicationEntityCache;

public class Device {

	private final String deviceName;
	private final Map<String, ApplicationEntity> aes = new LinkedHashMap<>();
	private final Map<Class<?>, DeviceExtension> extensions = new HashMap<>();
	private final Map<Dimse, DimseRQHandler> handlers = new EnumMap<>(Dimse.class);
	private AssociationMonitor associationMonitor;
	private IApplicationEntityCache aeCache;

	public Device(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void addApplicationEntity(ApplicationEntity ae) {
		ae.setDevice(this);
		aes.put(ae.getAETitle(), ae);
	}

	public Collection<ApplicationEntity> getApplicationEntities() {
		return aes.values();
	}

	public void addDeviceExtension(DeviceExtension ext) {
		extensions.put(ext.getClass(), ext);
	}

	public <T extends DeviceExtension> T getDeviceExtension(Class<T> clazz) {
		return clazz.cast(extensions.get(clazz));
	}

	/** Answers the requests of dimse (an _RQ) on associations to this device's AEs. */
	public void setDimseRQHandler(Dimse dimse, DimseRQHandler handler) {
		handlers.put(dimse, handler);
	}

	public DimseRQHandler getDimseRQHandler(Dimse dimse) {
		return handlers.get(dimse);
	}

	public AssociationMonitor getAssociationMonitor() {
		return associationMonitor;
	}

	public void setAssociationMonitor(AssociationMonitor associationMonitor) {
		this.associationMonitor = associationMonitor;
	}

	/** Where AE titles of other devices are looked up (C-MOVE destinations). */
	public void setApplicationEntityCache(IApplicationEntityCache aeCache) {
		this.aeCache = aeCache;
	}

	/** The AE of the title: this device's own, else from the AE cache; null when unknown. */
	public ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException {
		ApplicationEntity ae = aes.get(aet);
		return ae != null || aeCache == null ? ae : aeCache.findApplicationEntity(aet);
	}
}
