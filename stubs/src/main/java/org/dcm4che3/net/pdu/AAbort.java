/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the abort of an
 * association.
 */
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAbort extends IOException {

	private static final long serialVersionUID = 1L;

	public AAbort(String reason) {
		super("A-ABORT: " + reason);
	}
}
