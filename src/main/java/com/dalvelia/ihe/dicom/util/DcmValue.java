package com.dalvelia.ihe.dicom.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DcmValue {

	/**
	 * Study Date and Study Time as a local date. A missing time counts as midnight, fractions of a
	 * second are dropped. Returns null without a Study Date or when the values are malformed.
	 */
	public static Date getStudyDateTimeD(Attributes dcm) {
		String date = dcm.getString(Tag.StudyDate);
		if (date == null || date.trim().isEmpty())
			return null;
		String time = dcm.getString(Tag.StudyTime);
		time = time == null ? "" : time.replace(":", "").trim();
		int dot = time.indexOf('.');
		if (dot >= 0)
			time = time.substring(0, dot);
		time = (time + "000000").substring(0, 6);
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(date.replace(".", "").trim() + time);
		} catch (ParseException e) {
			return null;
		}
	}
}
