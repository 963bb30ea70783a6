package com.dalvelia.thirdparty.dcm4che3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class DcmUtils 
{

    /**
     * Transcode a data set by copying all elements. String elements are read as strings
     * and put again, so they are encoded with the destination character set; all other
     * values are copied as binary data.
     * If the character set of the data set already contains the one of the other data set,
     * the data set is returned unchanged.
     * 
     * This method is not as fast as a normal attributes copy.
     * 
     * @param attrs	The data set to transcode
     * @param other The data set whose character sets the result shall contain
     * @return	The values with transcoded string elements
     */
    public static Attributes transcode(Attributes attrs, Attributes other)
    {
    	// if charsets already contain the main charsets...
    	if ( attrs.getSpecificCharacterSet().contains(other.getSpecificCharacterSet()) )
    		return attrs;
    		
    	// Only the character sets of other are applied. When they are already contained, the same
    	// attrs object is returned rather than a copy.
    	return transcode(attrs, other.getStrings(Tag.SpecificCharacterSet), true);
    } 
    
    protected static Attributes transcode(Attributes attrs, String[] otherCharSets, boolean setCharset)
    {
        Attributes trans = new Attributes();
        if ( setCharset )
	        trans.setString(Tag.SpecificCharacterSet, VR.CS, otherCharSets);
        
        int tags[] =  attrs.tags();
        for (int i = 0 ; i < tags.length; ++i)
        {
            int tag = tags[i];
            // Skipped so the source character set cannot overwrite the one set on trans above.
            if ( tag == Tag.SpecificCharacterSet ) continue;
            
            VR vr = attrs.getVR(tag);
            if ( vr == VR.SQ )
            {
                Sequence seq = attrs.getSequence(tag);
                Sequence tra = trans.newSequence(tag, seq.size());
                
                for (int s = 0; s < seq.size(); ++s)
                    tra.add(transcode(seq.get(s), otherCharSets, false));
            }
            else if ( vr.isStringType() )
                trans.setString(tag, attrs.getVR(tag), attrs.getStrings(tag));
            else
                trans.setValue(tag, attrs.getVR(tag), attrs.getValue(tag));
        }

        return trans;
    }
    
	// digits, optionally followed by further dot separated groups of digits
	protected static final Pattern NUMBERS_WITH_DOTS = Pattern.compile("^\\d+(\\.\\d+)*$");

	/**
	 * Tests if the UID is valid.
	 * A valid UID is not empty and consists of numbers separated
	 * by dots. In other words the following regex is required:
	 * `\d+(\.\d+)*` 
	 * 
	 * @param uid	The UID to be checked
	 * @return <code>True</code> if the UID is valid.
	 */
	public static boolean isValidUID(String uid)
	{
		if (uid == null) return false;	// if null
		if (uid.isEmpty()) return false;	// if empty
		
		final Matcher matcher = NUMBERS_WITH_DOTS.matcher(uid);
		// The pattern is anchored with ^ and $, so find() succeeds only if the whole string
		// matches. "1.2" is valid; "1..2" and "1.2." are not.
		return matcher.find();
	}
	

    
}
