/*
 * Stand-in for the IHE actors' client library: length limits of metadata texts.
 */
package com.dalvelia.ihe.util;

public class NameUtil {

	/** The text cut to max characters, the cut marked by ending in suffix. */
	public static String ensureMaxLength(String text, int max, String suffix) {
		if (text == null || text.length() <= max) return text;
		if (suffix == null || suffix.length() >= max) return text.substring(0, max);
		return text.substring(0, max - suffix.length()) + suffix;
	}
}
