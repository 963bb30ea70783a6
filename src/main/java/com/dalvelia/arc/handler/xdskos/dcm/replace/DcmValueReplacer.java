/*
 * Copies a value from one DICOM dataset into another. The values are read at a source tag path,
 * together with its sibling tags, through the shared DcmValueReader. The first resulting container
 * is then handed to the shared DcmValueWriter for a target tag path. The config overload only
 * unpacks the source and target settings and delegates to the explicit overload.
 */
package com.dalvelia.arc.handler.xdskos.dcm.replace;

import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;
import com.dalvelia.arc.handler.xdskos.dcm.reader.DcmValueReader;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValueContainer;
import com.dalvelia.arc.handler.xdskos.dcm.writer.DcmValueWriter;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueReplacer {

  protected static final Logger LOG = LoggerFactory.getLogger(DcmValueReplacer.class);

  private static DcmValueReader reader = DcmValueReader.getInstance();
  private static DcmValueWriter writer = DcmValueWriter.getInstance();

  /**
   * Takes the source path and siblings from cfg.getSource() and the target path, siblings and
   * overwrite flag from cfg.getTarget().
   */
  public static void replaceValue(Attributes source, Attributes target, DcmValueReplaceCfg cfg) throws Exception {
    replaceValue(source, cfg.getSource().getTags(), cfg.getSource().getTagsSiblings(), target, cfg.getTarget().getTags(), cfg.getTarget().getTagsSiblings(), cfg.getTarget().isOverwrite());
  }

  /**
   * Nothing is written when the reader finds no value. The writer throws unless the container
   * passed on holds exactly one value plus one per target sibling tag. When override is false,
   * target elements that already hold a value are left as they are.
   */
  public static void replaceValue(Attributes source, int[] sourceTags, List<Integer> sourceSiblingsTags, Attributes target, int[] targetTags, List<Integer> targetSiblingsTags, boolean override) throws Exception {
    if(LOG.isTraceEnabled()){
      LOG.trace("ReplaceValue");
      LOG.trace("SourceTags: '" + Arrays.toString(sourceTags) + "'");
      LOG.trace("TargetTags: '" + Arrays.toString(targetTags) + "'");
    }
    List<DcmValueContainer> sourceValues = reader.getValues(source, sourceTags, sourceSiblingsTags);
    if(sourceValues==null || sourceValues.isEmpty()){
      return;
    }
    // only the first value container is written
    writer.setValue(target, targetTags, sourceValues.get(0), override, targetSiblingsTags);
  }

}
