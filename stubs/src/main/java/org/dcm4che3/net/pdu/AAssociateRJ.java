/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the rejection of an
 * association request.
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {

	private static final long serialVersionUID = 1L;

	public AAssociateRJ(String reason) {
		super("A-ASSOCIATE-RJ: " + reason);
	}
}
