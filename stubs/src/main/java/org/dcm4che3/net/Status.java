/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: DIMSE status codes
 * (PS3.7, PS3.4).
 */
package org.dcm4che3.net;

public class Status {
	public static final int Success = 0x0000;
	public static final int Pending = 0xFF00;
	public static final int ProcessingFailure = 0x0110;
	public static final int UnrecognizedOperation = 0x0211;
	public static final int UnableToPerformSubOperations = 0xA702;
	public static final int MoveDestinationUnknown = 0xA801;
	public static final int IdentifierDoesNotMatchSOPClass = 0xA900;
	public static final int OneOrMoreFailures = 0xB000;

	/** FF00 or FF01 (PS3.7 C.4.1.1.4); no other value, a missing status given as -1 neither. */
	public static boolean isPending(int status) {
		return status == Pending || status == 0xFF01;
	}
}
