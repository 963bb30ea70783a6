package com.dalvelia.config;

public class ConfigUtils {

	/**
	 * "true" or "false", case ignored; anything else gives the default.
	 */
	public static boolean attributeValueAsBoolean(String value, boolean dflt) {
		if("true".equalsIgnoreCase(value))
			return true;
		if("false".equalsIgnoreCase(value))
			return false;
		return dflt;
	}

	/**
	 * A missing or non-numeric value gives the default.
	 */
	public static int attributeValueAsInt(String value, int dflt) {
		try {
			return Integer.parseInt(value.trim());
		} catch(Exception e) {
			return dflt;
		}
	}
}
