/*
 * Stand-in for the DICOM archive that hosts this plug-in: the CDI producers of what the archive
 * hands its plug-ins: its device, its AE cache and its configuration store (of the running
 * ArchiveHost).
 */
package org.daldelor.arc;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.dcm4che3.conf.api.DicomConfiguration;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.net.Device;

@ApplicationScoped
public class ArchiveProducers {

	@Produces
	public Device device() {
		return ArchiveHost.current.device;
	}

	@Produces
	public IApplicationEntityCache applicationEntityCache() {
		return ArchiveHost.current;
	}

	@Produces
	public DicomConfiguration dicomConfiguration() {
		return ArchiveHost.current;
	}
}
