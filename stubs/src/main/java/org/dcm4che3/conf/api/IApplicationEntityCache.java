/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: finds the application
 * entity of an AE title (handed in by the host).
 */
package org.dcm4che3.conf.api;

import org.dcm4che3.net.ApplicationEntity;

public interface IApplicationEntityCache {
	ApplicationEntity findApplicationEntity(String aet) throws ConfigurationException;
}
