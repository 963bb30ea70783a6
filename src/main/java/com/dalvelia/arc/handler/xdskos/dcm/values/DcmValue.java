/*
 * Holds one DICOM element value along with its tag, VR, byte order and character set. The
 * constructor fills a missing VR from the element dictionary entry for the tag, and a missing
 * character set with the library default. Because of this, both are set right after construction,
 * even if the caller passed null. Text output goes through the shared DcmValueAsString instance,
 * which uses these four fields to decode and format the raw value.
 */
package com.dalvelia.arc.handler.xdskos.dcm.values;

import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValue {

  protected static final Logger LOG = LoggerFactory.getLogger(DcmValue.class);

  protected Object value;
  protected VR vr;
  protected int tag;
  protected boolean bigEndian;

  /**
   * Marked transient, so Java serialization skips this field.
   */
  protected transient SpecificCharacterSet cs;

  public DcmValue(Object value, VR vr, int tag, boolean bigEndian, SpecificCharacterSet cs) {
    this.value = value;
    this.vr = vr;
    this.tag = tag;
    this.bigEndian = bigEndian;
    this.cs = cs;
    // The VR is taken from the standard dictionary by tag only, with no private creator.
    if (this.vr == null) {
      this.vr = ElementDictionary.vrOf(tag, null);
    }
    if (this.cs == null) {
      this.cs = SpecificCharacterSet.getDefaultCharacterSet();
    }
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public VR getVr() {
    return vr;
  }

  public void setVr(VR vr) {
    this.vr = vr;
  }

  public int getTag() {
    return tag;
  }

  public void setTag(int tag) {
    this.tag = tag;
  }

  public boolean isBigEndian() {
    return bigEndian;
  }

  public void setBigEndian(boolean bigEndian) {
    this.bigEndian = bigEndian;
  }

  @Override
  public String toString() {

    // Renders the tag as group and element in hex, e.g. tag 0x00100010 gives "(0010,0010)".
    String tagInfo = String.format("(%04X,%04X)", TagUtils.groupNumber(tag), TagUtils.elementNumber(tag));
    // Plain concatenation is the fallback: null becomes "null", and a byte array shows its
    // identity string rather than its content.
    String valueString = value + "";
    try {
      if (vr != null && vr.isStringType()) {
        // Only string VRs are decoded to readable text; any exception from decoding is swallowed
        // so that toString still returns the fallback text.
        valueString = getValueAsString(null);
      }
    } catch (Exception e) {
      //do nothing
    }
    StringBuffer s = new StringBuffer("[tag='" + tagInfo + "']" + "[vr='" + vr + "']" + "[value='" + valueString + "']" + "[bigEndian='" + bigEndian + "']");
    return s.toString();

  }

  /**
   * Returns defVal when the value is Value.NULL or decodes to an empty string, and throws when vr
   * is null.
   */
  public String getValueAsString(String defVal) throws Exception {
    return DcmValueAsString.getInstance().getAsString(value, vr, tag, bigEndian, cs, defVal);
  }

}
