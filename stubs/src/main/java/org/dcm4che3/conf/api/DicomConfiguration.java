/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the configuration
 * store of devices and configuration extensions (handed in by the host).
 */
package org.dcm4che3.conf.api;

import org.dcm4che3.net.Device;

public interface DicomConfiguration {
	Device findDevice(String name) throws ConfigurationException;

	<T> T getDicomConfigurationExtension(Class<T> clazz);
}
