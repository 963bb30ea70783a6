/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a service of a
 * device (Device.setDimseRQHandler). It gets each request of its DIMSE on an association that the
 * device accepted, and answers it with Association.writeDimseRSP (pending responses, then the
 * final one).
 */
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public interface DimseRQHandler {
	void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes data) throws IOException;
}
