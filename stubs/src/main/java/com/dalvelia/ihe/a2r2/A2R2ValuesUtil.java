/*
 * Stand-in for the IHE actors' client library: values of audit messages.
 */
package com.dalvelia.ihe.a2r2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class A2R2ValuesUtil {

	/** ISO 8601 with offset, e.g. 2024-01-02T10:30:00.000+01:00. */
	public static String createDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
	}

	public static String createMsgId() {
		return UUID.randomUUID().toString();
	}
}
