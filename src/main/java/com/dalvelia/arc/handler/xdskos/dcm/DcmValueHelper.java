/*
 * Wraps dcm4che tag-path parsing so that an invalid path becomes a checked Exception whose message
 * names the offending path, instead of an IllegalArgumentException.
 */
package com.dalvelia.arc.handler.xdskos.dcm;

import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueHelper {
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueHelper.class);

	public static int[] getTags(String path) throws Exception {
		int[] tags = null;
		try {
			tags = TagUtils.parseTagPath(path); //NOSONAR
		} catch (IllegalArgumentException e) {
			throw new Exception("Invalid DICOM tag specified: '"+path+"'");
		}
		return tags;
	}	
}
