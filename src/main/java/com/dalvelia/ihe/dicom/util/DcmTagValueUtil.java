package com.dalvelia.ihe.dicom.util;

import org.dcm4che3.util.TagUtils;

public class DcmTagValueUtil {

	/**
	 * Parses each tag path ("Keyword" or "Sequence.Keyword", keywords or hex tags) into its tags.
	 */
	public static int[][] parseTagPath(String[] tagPaths) {
		int[][] tags = new int[tagPaths.length][];
		for (int i = 0; i < tagPaths.length; i++) {
			tags[i] = TagUtils.parseTagPath(tagPaths[i]);
		}
		return tags;
	}
}
