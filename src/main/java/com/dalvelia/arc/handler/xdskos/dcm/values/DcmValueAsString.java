/*
 * Turns raw DICOM element values into text. Byte arrays of string VRs are first decoded with a
 * character set, using ASCII for VRs that do not use the specific character set. The VR then
 * formats the first value, and the caller's default is returned for null, empty or unsupported
 * values. One shared instance is handed out by getInstance.
 */
package com.dalvelia.arc.handler.xdskos.dcm.values;

import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.VR;
import org.dcm4che3.data.Value;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueAsString {

  protected static final Logger LOG = LoggerFactory.getLogger(DcmValue.class);

  protected static Object LOCK = new Object();
  private static DcmValueAsString instance = null;

  public static DcmValueAsString getInstance() {
    if (instance == null) {
      synchronized (LOCK) {
        instance = new DcmValueAsString();
      }
    }
    return instance;
  }

  public String getAsString(Object value, VR vr, int tag, boolean bigEndian, SpecificCharacterSet cs, String defVal) throws Exception {
    // An identity comparison against the library's empty-value marker, so a missing value yields
    // defVal before the VR is checked.
    if( value == Value.NULL){
      return defVal;
    }
    if(vr==null){
      throw new Exception("VR is null !");
    }
    if(vr.isStringType()){
      value = decodeStringValue(value, vr, bigEndian, cs);
      if(value == Value.NULL){
        return defVal;
      }
    }
    try{
      // Value index 0 picks the first value, so a multi-valued string such as "A\B" yields "A".
      return vr.toString(value, bigEndian, 0, defVal);
    } catch (UnsupportedOperationException e) {
      // The VR cannot render this value as text; this is logged at info level and defVal is
      // returned instead of propagating the exception.
      LOG.info("Attempt to access {} {} as string", TagUtils.toString(tag), vr);
    }
    return defVal;
  }

  private Object decodeStringValue(Object value, VR vr, boolean bigEndian, SpecificCharacterSet cs) {
    if (value instanceof byte[]) {
      value = vr.toStrings((byte[]) value, bigEndian, getSpecificCharacterSet(vr, cs));
      // An empty decoded string is mapped to Value.NULL so that getAsString returns defVal for it;
      // a String array of several values passes through.
      if (value instanceof String && ((String) value).isEmpty()) {
        value = Value.NULL;
      }
    }
    return value;
  }

  public SpecificCharacterSet getSpecificCharacterSet(VR vr, SpecificCharacterSet cs) {
    // Falls back to the default character set when cs is null.
    return vr.useSpecificCharacterSet() ? getSpecificCharacterSet(cs) : SpecificCharacterSet.ASCII;
  }

  public SpecificCharacterSet getSpecificCharacterSet(SpecificCharacterSet cs) {
    if (cs != null) {
      return cs;
    }
    return SpecificCharacterSet.getDefaultCharacterSet();
  }

}
