/*
 * Stand-in for the IHE actors' client library: MIME types of XDS documents.
 */
package com.dalvelia.ihe.util;

public class MimeType {
	public static final String KOS = "application/dicom";
}
