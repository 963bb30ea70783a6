/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: new unique UIDs.
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {

	/** root, a dot and the decimal digits of a random UUID, cut to the 64 characters a UID may have. */
	public static String createUID(String root) {
		UUID uuid = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		String uid = root + "." + new BigInteger(1, b).add(BigInteger.ONE);
		return uid.length() > 64 ? uid.substring(0, 64) : uid;
	}
}
