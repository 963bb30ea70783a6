/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the value
 * representations of DICOM (PS3.5) with the rules the stand-in codec needs. String values are held
 * decoded (String, or String[] when multi-valued); US, SS, UL, SL and AT as int[]; others as byte[].
 */
package org.dcm4che3.data;

public enum VR {
	// kind: 0 binary, 1 ASCII text, 2 text in the specific character set, 3 the same but never
	// multi-valued, 4 ASCII never multi-valued. intSize: bytes per int value of an int VR.
	AE(1, 0), AS(1, 0), AT(0, 4), CS(1, 0), DA(1, 0), DS(1, 0), DT(1, 0), FD(0, 0), FL(0, 0), IS(1, 0),
	LO(2, 0), LT(3, 0), OB(0, 0), OD(0, 0), OF(0, 0), OL(0, 0), OV(0, 0), OW(0, 0), PN(2, 0), SH(2, 0),
	SL(0, 4), SQ(0, 0), SS(0, 2), ST(3, 0), SV(0, 0), TM(1, 0), UC(2, 0), UI(1, 0), UL(0, 4), UN(0, 0),
	UR(4, 0), US(0, 2), UT(3, 0), UV(0, 0);

	private final int kind;
	private final int intSize;

	VR(int kind, int intSize) {
		this.kind = kind;
		this.intSize = intSize;
	}

	public boolean isStringType() {
		return kind > 0;
	}

	public boolean useSpecificCharacterSet() {
		return kind == 2 || kind == 3;
	}

	/** Bytes per value of US, SS, UL, SL and AT, else 0. */
	public int intSize() {
		return intSize;
	}

	/** Whether explicit VR encoding gives this VR a 4-byte length. */
	public boolean longLength() {
		return "OB OD OF OL OV OW SQ SV UC UN UR UT UV".contains(name());
	}

	/** Whether a backslash separates values. */
	public boolean multiValued() {
		return kind == 1 || kind == 2;
	}

	/** Decodes string bytes: a String, or a String[] when they hold several values. */
	public Object toStrings(byte[] bytes, boolean bigEndian, SpecificCharacterSet cs) {
		if (!isStringType())
			throw new UnsupportedOperationException("VR " + this + " holds no strings");
		String s = (useSpecificCharacterSet() ? cs : SpecificCharacterSet.ASCII).decode(bytes);
		if (!multiValued())
			return s.replaceAll("[ \0]+$", "");
		String[] ss = s.split("\\\\", -1);
		for (int i = 0; i < ss.length; i++)
			ss[i] = ss[i].replaceAll("^ +|[ \0]+$", "");
		return ss.length == 1 ? ss[0] : ss;
	}

	/** The value at index as a string, defVal when there is none. */
	public String toString(Object val, boolean bigEndian, int index, String defVal) {
		if (val instanceof byte[] && isStringType())
			val = toStrings((byte[]) val, bigEndian, SpecificCharacterSet.getDefaultCharacterSet());
		if (val instanceof String)
			return index == 0 && !((String) val).isEmpty() ? (String) val : defVal;
		if (val instanceof String[]) {
			String[] ss = (String[]) val;
			return index < ss.length && !ss[index].isEmpty() ? ss[index] : defVal;
		}
		if (val instanceof int[]) {
			int[] is = (int[]) val;
			return index < is.length ? (this == AT ? String.format("%08X", is[index]) : Integer.toString(is[index])) : defVal;
		}
		if (val == null || val == Value.NULL)
			return defVal;
		throw new UnsupportedOperationException("VR " + this + " value " + val.getClass().getSimpleName() + " as string");
	}
}
