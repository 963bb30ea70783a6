package com.dalvelia.arc.handler.utils;

/**
 * Validate characters
 * 
 */
public class CharValidator {
	/**
	 * Validate given String, no utf-8 replacement character allowed
	 * 
	 * @param in
	 * 
	 * @return validated String.
	 */
	public static String validate(String in) {
		// Null and empty input come back unchanged. Otherwise each char that is an ISO control
		// (tab and newline included), U+FFFF, in the SPECIALS block (which holds U+FFFD) or in no
		// block becomes a space, so the length is kept: "a\tb" gives "a b".
		if (in != null && !in.isEmpty()) {
			char[] cs = in.toCharArray();
			for (int i=0; i<cs.length; i++) {
				char c = cs[i];
				Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
				boolean valid = !Character.isISOControl(c) && (c != 0xFFFF) && ((block != null) && (block != Character.UnicodeBlock.SPECIALS));
				
				if (!valid)
					cs[i] = 0x20; // replace invalid character with blank
				
			}
			return new String(cs);
		} else {
			return in;
		}
	}
	
	/**
	 * Validate given Strings, no utf-8 replacement character allowed
	 * 
	 * @param in
	 * 
	 * @return validated String.
	 */
	public static String[] validate(String[] in) {
		if (in != null && in.length != 0) {
			// This is a fresh array, so the input is not altered. Null entries stay null.
			String[] validated = new String[in.length];
			for (int x=0; x<in.length; x++) {
				String currentIn = in[x];
				if (currentIn != null && !currentIn.isEmpty()) {
					char[] cs = currentIn.toCharArray();
					for (int i=0; i<cs.length; i++) {
						char c = cs[i];
						Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
						boolean valid = !Character.isISOControl(c) && (c != 0xFFFF) && ((block != null) && (block != Character.UnicodeBlock.SPECIALS));
						
						if (!valid)
							cs[i] = 0x20; // replace invalid character with blank
						
					}
					validated[x] = new String(cs);
				} else {
					validated[x] = currentIn;
				}
			}
			return validated;
		} else {
			return in;
		}
	}
}
