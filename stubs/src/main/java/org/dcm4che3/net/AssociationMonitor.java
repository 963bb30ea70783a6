/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: told of the
 * associations of a device (Device.setAssociationMonitor): accepted or rejected on the called
 * side, established or failed on the calling side.
 */
package org.dcm4che3.net;

import org.dcm4che3.net.pdu.AAssociateRJ;

public interface AssociationMonitor {
	void onAssociationEstablished(Association as);

	void onAssociationFailed(Association as, Throwable e);

	void onAssociationRejected(Association as, AAssociateRJ aarj);

	void onAssociationAccepted(Association as);
}
