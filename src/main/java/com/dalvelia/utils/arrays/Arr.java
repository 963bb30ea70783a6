package com.dalvelia.utils.arrays;

public class Arr {

	/**
	 * The values joined by ", "; null gives null.
	 */
	public static String convertArrayToDelimitedString(String[] values) {
		return (values != null)?String.join(", ", values):null;
	}
}
