package com.dalvelia.thirdparty.dcm4che3;

import org.dcm4che3.util.UIDUtils;

/**
 * Organisation UID
 */

public class VaUIDUtils 
{
	/**
	 * Base organisation UID constant. This UID shall be used in conjunction
	 * with other UIDs to create a UID for the organisation's products.
	 */
	public static final String DalveliaUidPrefix = "1.3.6.1.4.1.40771";
	
	/**
	 * Private Baby3D US Image Storage UID
	 */
	public static final String Baby3DUSImageStorage = DalveliaUidPrefix + ".1001";
	
	/**
	 * Private Secondary Re-Capture Image Storage UID
	 */
	public static final String SecondaryReCaptureImageStorage = DalveliaUidPrefix + ".1002";
	
	/**
	 * Private SVS Image Storage UID
	 */
	public static final String SVSImageStorage = DalveliaUidPrefix + ".1003";
	
	/**
	 * Manufacturer string for all produced software/hardware.
	 */
	public static final String Manufacturer = "Example Imaging Systems";
	
	/** 
	 * 		
	 * Create a new unique UID below the organisation root.
	 * Format:  1.3.6.1.4.1.40771.<generated number>
	 *   
	 * 
	 * @return The generated UID
	 */
	public static String createUID()
	{
		// The generated UID lies below the organisation prefix.
		return UIDUtils.createUID(DalveliaUidPrefix);		
	}
	
	/** 
	 * 		
	 * Create the following UID format  
	 * Format: 1.3.6.1.4.1.40771.<prefix>.<unique-id>.<postfix>
	 * The result is cut to 64 characters.
	 *   
	 * @param prefix Is a part of the UID to assign a prefix if it is not null
	 * @param uniqueID Is the string whose characters are converted into numbers for the UID.
	 * @param postfix Is a part of the UID to assign a postfix if it is not null
	 * 
	 * @return The generated UID
	 */
	public static String createUID(String prefix, String uniqueID, String postfix)
	{
		StringBuilder buf = new StringBuilder();
		
		buf.append(DalveliaUidPrefix); 
		buf.append(".");
		
		if ( prefix != null)
		{
			buf.append(prefix);
			buf.append(".");
		}
			
		// uniqueID must not be null. Each character becomes its offset from '0', clamped to 0..99.
		// "A7" gives 17 and 7, so "177". Leading zeros are left out, as a UID component has none
		// ("0123" gives "123"), unless the zero is the last character. Since characters give one
		// or two digits, different inputs can produce the same UID.
		int start = buf.length();
		for ( int i = 0; i < uniqueID.length(); i++)
		{
			int charVal = uniqueID.charAt(i) - 48;
			if ( charVal < 0) charVal = 0;
			if ( charVal > 99) charVal = 99;
			if ( charVal == 0 && buf.length() == start && i < uniqueID.length() - 1) continue;
			buf.append(charVal);
		}
		
		if (postfix != null)
		{
			buf.append(".");
			buf.append(postfix);
		}
		
		// build the uid
		String uid = buf.toString();
		
		// check for maximum length
		if ( uid.length() > 64 )
			uid = uid.substring(0, 64);
		
		return uid;
	}
	
	/**
	 * Creates a patient ID based on the current system time.
	 * 
	 * @return	The created Patient ID
	 */
	public static String createPatientID()
	{
		long time = System.currentTimeMillis();
		StringBuilder buf = new StringBuilder(); 
		
		// base 36 digits of the time, least significant first
		while( time > 0)
		{
			long modul = time % 36;
			
			if ( modul < 10)
				buf.append(modul + "");
			else {
				// Remainders 10..35 map to 'A'..'Z'.
				char cVal = (char)(65 + modul - 10);
				buf.append(cVal);
			}	
			
			time /= 36;
		}
		
		// Appends a random number from 0 to 99, which is one or two digits.
		buf.append((int)(Math.random()*100) + "");
		return buf.toString();
	}
}
