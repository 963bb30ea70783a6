/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: DIMSE priorities
 * (PS3.7).
 */
package org.dcm4che3.net;

public class Priority {
	public static final int NORMAL = 0;
	public static final int HIGH = 1;
}
