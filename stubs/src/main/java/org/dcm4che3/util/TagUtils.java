/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: tag numbers, names
 * and paths.
 */
package org.dcm4che3.util;

import org.dcm4che3.data.ElementDictionary;

public class TagUtils {

	public static int groupNumber(int tag) {
		return tag >>> 16;
	}

	public static int elementNumber(int tag) {
		return tag & 0xFFFF;
	}

	/** "(gggg,eeee)" */
	public static String toString(int tag) {
		return String.format("(%04X,%04X)", groupNumber(tag), elementNumber(tag));
	}

	/** The tag of a keyword or of 8 hex digits, -1 when it is neither. */
	public static int forName(String name) {
		int tag = ElementDictionary.tagForKeyword(name, null);
		if (tag == -1 && name.matches("[0-9A-Fa-f]{8}"))
			tag = (int) Long.parseLong(name, 16);
		return tag;
	}

	/** A path of keywords or hex tags separated by '.', from the outer sequence inwards. */
	public static int[] parseTagPath(String tagPath) {
		String[] names = tagPath.split("\\.");
		int[] tags = new int[names.length];
		for (int i = 0; i < names.length; i++)
			if ((tags[i] = forName(names[i].trim())) == -1)
				throw new IllegalArgumentException("Unknown tag in path: " + tagPath);
		return tags;
	}
}
