/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the base of the
 * settings a device carries (Device.addDeviceExtension).
 */
package org.dcm4che3.net;

public class DeviceExtension {

	/** Takes the settings of from, an extension of the same class; nothing here. */
	public void reconfigure(DeviceExtension from) {
	}
}
