/*
 * Stand-in for the IHE actors' client library: the kind of an XDS document by its MIME type.
 */
package com.dalvelia.ihe.util;

import com.dalvelia.ihe.xds.query.XdsQueryResult;

public class MimeTypeUtil {

	/** "dicom", "pdf", "xml", "jpg", or "bin" for any other type. */
	public static String getType(XdsQueryResult result) {
		String mime = result.getMimeType();
		if (MimeType.KOS.equals(mime)) return "dicom";
		if ("application/pdf".equals(mime)) return "pdf";
		if ("text/xml".equals(mime)) return "xml";
		if ("image/jpeg".equals(mime)) return "jpg";
		return "bin";
	}
}
