/*
 * Stand-in for the DICOM archive that hosts this plug-in: the session objects are stored in; null
 * association for objects not received over the network.
 */
package org.daldelor.arc.store;

import org.dcm4che3.net.Association;

public class StoreSession {

	private final Association association;

	public StoreSession(Association association) {
		this.association = association;
	}

	public Association getAssociation() {
		return association;
	}
}
