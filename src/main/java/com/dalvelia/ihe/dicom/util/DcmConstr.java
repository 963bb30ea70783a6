package com.dalvelia.ihe.dicom.util;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;

/**
 * Small builders for DICOM data sets.
 */
public class DcmConstr {

	/**
	 * Appends a new, empty item to seq and returns it.
	 */
	public static Attributes addObj(Sequence seq) {
		Attributes obj = new Attributes();
		seq.add(obj);
		return obj;
	}
}
