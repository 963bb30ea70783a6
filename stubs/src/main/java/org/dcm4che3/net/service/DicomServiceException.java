/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: a DIMSE service failure
 * with the DICOM status it answers.
 */
package org.dcm4che3.net.service;

import java.io.IOException;

public class DicomServiceException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int status;

	public DicomServiceException(int status, String message) {
		super(message);
		this.status = status;
	}

	public DicomServiceException(int status, Throwable cause) {
		super(cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
