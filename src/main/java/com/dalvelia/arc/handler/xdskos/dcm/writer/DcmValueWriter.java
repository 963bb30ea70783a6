/*
 * Writes a container of values into a DICOM dataset along a tag path. The public entry points
 * first check that the container holds one value for the path's last tag plus one per sibling tag.
 * A recursion then walks the path: every tag before the last names a sequence, which is created
 * with one empty item if absent, and the walk descends into each item. At the last tag, the values
 * are set in the current dataset unless overwrite is off and the tag already has a value. The VR
 * written is always looked up from the element dictionary for the target tag.
 */
package com.dalvelia.arc.handler.xdskos.dcm.writer;

import com.dalvelia.arc.handler.xdskos.dcm.DcmValueHelper;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueCfg;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValue;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValueContainer;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueWriter {

  protected static final Logger LOG = LoggerFactory.getLogger(DcmValueWriter.class);

  protected static Object LOCK = new Object();
  private static DcmValueWriter instance = null;

  public static DcmValueWriter getInstance() {
    if (instance == null) {
      synchronized (LOCK) {
        instance = new DcmValueWriter();
      }
    }
    return instance;

  }

  /**
   * Path, overwrite flag and sibling tags all come from cfg; the size check fails before anything
   * is written.
   */
  public void setValues(Attributes destDcm, DcmValueContainer dcmSourceValueContainer, DcmValueCfg cfg) throws Exception {
    _checkSize(cfg.getTags(), dcmSourceValueContainer, cfg.getTagsSiblings());
    setValue(destDcm, cfg.getTags(), dcmSourceValueContainer, cfg.isOverwrite(), cfg.getTagsSiblings());

  }

  public void setValue(Attributes dcm, String tagPath, DcmValueContainer dcmValueContainer, boolean override, List<Integer> targetTagsSameLevelL) throws Exception {
    if(LOG.isTraceEnabled()){
      LOG.trace("SetValue");
      LOG.trace("TagPath: '" + tagPath + "'");
    }
    // The path string is converted into an int tag array by DcmValueHelper before the same check
    // and write as the int[] overload.
    int[] tags = DcmValueHelper.getTags(tagPath);
    _checkSize(tags, dcmValueContainer, targetTagsSameLevelL);
    setValue(dcm, tags, dcmValueContainer, 0, override, targetTagsSameLevelL);
  }

  public void setValue(Attributes dcm, int[] tags, DcmValueContainer dcmValueContainer, boolean override, List<Integer> targetTagsSameLevelL) throws Exception {
    _checkSize(tags, dcmValueContainer, targetTagsSameLevelL);
    setValue(dcm, tags, dcmValueContainer, 0, override, targetTagsSameLevelL);
  }

  /**
   * Example: siblings [S1, S2] require a container of exactly 3 values; null or empty siblings
   * require exactly 1.
   */
  private void _checkSize(int[] tags, DcmValueContainer dcmValueContainer, List<Integer> targetTagsSameLevelL) throws Exception {
    //tags and container must be present
    if(tags==null){
      throw new Exception("Tag array is NULL.");
    }
    if(dcmValueContainer==null){
      throw new Exception("DcmValueContainer is NULL.");
    }

    //check größe
    int targetPathTagSize = 1;
    int targetTagsSameLevelSize = targetTagsSameLevelL==null?0:targetTagsSameLevelL.size();
    int sizeToCheckAgainst = targetPathTagSize+targetTagsSameLevelSize;
    if(LOG.isTraceEnabled()){
      LOG.trace("Compare Values-Size with Tag-Size: '" + dcmValueContainer.size() + "' == '" + sizeToCheckAgainst+"'");
    }
    if(dcmValueContainer.size()!=sizeToCheckAgainst){
      throw new Exception("DcmValueContainer-Size '" + dcmValueContainer.size() + "' is not equals TargetTag-Size '" + sizeToCheckAgainst+"'");
    }
  }

  /**
   * depth indexes into tags and starts at 0; tags must hold at least depth+1 entries.
   */
  protected void setValue(Attributes dcm, int[] tags, DcmValueContainer dcmValueContainer, int depth, boolean override, List<Integer> targetTagsSameLevelL) {
    if(LOG.isTraceEnabled()){
      LOG.trace("SetValue");
      LOG.trace("Tags: '" + Arrays.toString(tags) + "'");
      LOG.trace("Depth: '" + depth + "'");
      LOG.trace("Override: '" + override + "'");
    }
    // The loop body runs exactly once, with tags[depth].
    for (int currentTag : new int[]{ tags[depth] }) {
      if(LOG.isTraceEnabled()){
        LOG.trace("CurrentTag: '" + currentTag + "'");
      }
      // Example: for tags of length 3, depths 0 and 1 are treated as sequences and depth 2 is set
      // as the value.
      if (!isLastTag(tags, depth + 1 )) {
        if(LOG.isTraceEnabled()){
          LOG.trace("Not last Tag -> continue with Sequence");
        }
        Sequence sequence = dcm.getSequence(currentTag);
        if(sequence == null){
          if(LOG.isTraceEnabled()){
            LOG.trace("Ensuring Sequence");
          }
          // The single empty item gives the recursion a dataset to write into; an empty sequence
          // would make the loop below do nothing.
          sequence = dcm.newSequence(currentTag, 1);
          sequence.add(new Attributes(1));
        }
        if(LOG.isTraceEnabled()){
          LOG.trace("Sequence-Size: '" + sequence.size() + "'");
        }
        // Every existing item gets the value, so a sequence with 3 items receives 3 writes.
        for (int i=0; i < sequence.size(); i++) {
          if(LOG.isTraceEnabled()){
            LOG.trace("Sequence-Entry: '" + i + "'");
          }
          Attributes current = sequence.get(i);
          setValue(current, tags, dcmValueContainer, depth + 1, override, targetTagsSameLevelL);
        }
      } else {
        if(LOG.isTraceEnabled()){
          LOG.trace("Last Tag -> set Value");
        }
        setDcmValues(dcm, currentTag, dcmValueContainer, targetTagsSameLevelL, override);
      }
    }
  }

  protected void setDcmValues(Attributes dcm, int currentTag, DcmValueContainer dcmValueContainer, List<Integer> targetTagsSameLevelL, boolean overwrite) {
    if(LOG.isTraceEnabled()){
      LOG.trace("Set DcmValues");
      LOG.trace("DcmValuesToSet: '" + dcmValueContainer + "'");
    }
    for (int i = 0; i < dcmValueContainer.size(); i++) {
      DcmValue current = dcmValueContainer.get(i);
      int tagToUse = currentTag;
      // Example: with values [v0, v1, v2] and siblings [S1, S2], v0 goes to the last path tag, v1
      // to S1 and v2 to S2, all in the same dataset.
      if(i!=0){
        tagToUse = targetTagsSameLevelL.get(i-1);
      }
      if(LOG.isTraceEnabled()){
        LOG.trace("Current DcmValueToSet '" + current + "' for Tag '" + TagUtils.toString(tagToUse) + "'");
      }

      // containsValue is false for an absent or empty element, so an empty element is filled even
      // when overwrite is off.
      boolean valueExists = dcm.containsValue(tagToUse);
      if(LOG.isTraceEnabled()){
        LOG.trace("ValueExists: '" + valueExists + "'");
        LOG.trace("Overwrite: '" + overwrite + "'");
      }
      if(!overwrite&&valueExists){
        if(LOG.isTraceEnabled()){
          LOG.trace("Do not set");
        }
      } else {
        
        // The DcmValue's own VR, byte order and character set are not used; the raw value object
        // is set as is under the dictionary VR.
        VR targetVr = ElementDictionary.vrOf(tagToUse, null);
        if(LOG.isTraceEnabled()){
          LOG.trace("Using Target-VR: '" + targetVr + "'");
        }

        if(LOG.isTraceEnabled()){
          LOG.trace("Set it");
        }
        dcm.setValue(tagToUse, targetVr, current.getValue());

      }
    }


  }

  /**
   * depth here is one past the current index, so the result is true when the current tag is the
   * last element of tags.
   */
  protected boolean isLastTag(int[] tags, int depth) {
    if (depth >= tags.length) {
      return true;
    } else {
      return false;
    }
  }

}
