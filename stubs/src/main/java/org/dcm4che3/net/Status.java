/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: DIMSE status codes
 * (PS3.7, PS3.4).
 */
package org.dcm4che3.net;

public class Status {
	public static final int Success = 0x0000;
	public static final int Pending = 0xFF00;
	public static final int ProcessingFailure = 0x0110;
	public static final int NoSuchObjectInstance = 0x0112;
	public static final int NoSuchSOPclass = 0x0118;
	public static final int UnrecognizedOperation = 0x0211;
	public static final int MoveDestinationUnknown = 0xA801;
	public static final int OneOrMoreFailures = 0xB000;

	public static boolean isPending(int status) {
		return (status & 0xFF00) == 0xFF00;
	}
}
