/*
 * Stand-in for the IHE actors' client library: XDS date times (yyyyMMddHHmmss, UTC).
 */
package com.dalvelia.ihe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static final String Format = "yyyyMMddHHmmss";

	/** Shifts a local time so that it reads as the same instant in UTC. */
	public static Date local2utc(Date local) {
		return new Date(local.getTime() - TimeZone.getDefault().getOffset(local.getTime()));
	}

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat(Format).format(date);
	}

	/** The instant of an XDS date time (UTC, of any precision from yyyy on), or null. */
	public static Date parseUtc(String dateTime) {
		if (dateTime == null || dateTime.length() < 4) return null;
		SimpleDateFormat f = new SimpleDateFormat(Format.substring(0, Math.min(dateTime.length(), Format.length())));
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(dateTime);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String nowUtc() {
		return formatDateTime(local2utc(new Date()));
	}
}
