/*
 * Holds shared string constants: three DICOM level names and two DICOM Specific Character Set
 * defined terms.
 */
package com.dalvelia.thirdparty.dcm4che3;

public class DcmConst
{
    public static final String Study = "STUDY";
    public static final String Series = "SERIES";
    public static final String Image = "IMAGE";
    
    public static final String UTF8 = "ISO_IR 192"; // UTF-8
    public static final String Latin1 = "ISO_IR 100"; // Latin-1
    
}
