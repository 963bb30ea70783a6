/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: told when an
 * association is closed.
 */
package org.dcm4che3.net;

public interface AssociationListener {
	void onClose(Association as);
}
