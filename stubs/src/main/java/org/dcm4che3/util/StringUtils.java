/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: text helpers.
 */
package org.dcm4che3.util;

public class StringUtils {

	public static final String LINE_SEPARATOR = System.lineSeparator();

	public static StringBuilder appendLine(StringBuilder sb, String indent, String name, Object value) {
		return sb.append(indent).append(name).append(value).append(LINE_SEPARATOR);
	}
}
