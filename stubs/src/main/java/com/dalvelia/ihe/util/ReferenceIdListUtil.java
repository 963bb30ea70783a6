/*
 * Stand-in for the IHE actors' client library: entries of an XDS reference id list, HL7 CXi
 * "value^^^authority^type".
 */
package com.dalvelia.ihe.util;

public class ReferenceIdListUtil {

	/** The components of the first entry of the type, or null. */
	public static String[] getReferenceIdEntryParsed(String[] referenceIdList, String type) {
		if (referenceIdList != null)
			for (String entry : referenceIdList) {
				String[] parts = entry.split("\\^", -1);
				if (parts.length > 4 && parts[4].equals(type)) return parts;
			}
		return null;
	}
}
