/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the value of an
 * element that is present but empty.
 */
package org.dcm4che3.data;

public final class Value {

	public static final Value NULL = new Value();

	private Value() {
	}

	@Override
	public String toString() {
		return "";
	}
}
