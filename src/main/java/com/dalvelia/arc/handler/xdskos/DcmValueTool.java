/*
 * Gives instance methods that read, write and replace values in DICOM attributes by delegating to
 * shared reader, writer and replacer helpers, with tag paths and options taken from config
 * objects. The static methods are manual checks. main times a dictionary VR lookup. The others
 * load a dataset from a fixed file path, read values along a tag path, and write them to a new
 * Attributes under another path, printing each stage so the overwrite flag's effect can be seen.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.xdskos.dcm.DcmValueHelper;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueCfg;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;
import com.dalvelia.arc.handler.xdskos.dcm.reader.DcmValueReader;
import com.dalvelia.arc.handler.xdskos.dcm.replace.DcmValueReplacer;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValueContainer;
import com.dalvelia.arc.handler.xdskos.dcm.writer.DcmValueWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueTool {

	
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueTool.class);
	
	/**
	 * One reader and one writer are shared by every DcmValueTool instance.
	 */
	private static DcmValueReader reader = DcmValueReader.getInstance();
	private static DcmValueWriter writer = DcmValueWriter.getInstance();
	
	public DcmValueTool() {
	}

	/**
	 * The cfg tags give the path to read, and its sibling tags are read alongside it into each
	 * container.
	 */
	public List<DcmValueContainer> readValues(Attributes dcm, DcmValueCfg cfg) throws Exception {
		return reader.getValues(dcm, cfg.getTags(), cfg.getTagsSiblings());
	}
	
	/**
	 * Whether existing target values are replaced is decided by the cfg's overwrite flag.
	 */
	public void setValues(Attributes destDcm, DcmValueContainer dcmSourceValueContainer, DcmValueCfg cfg) throws Exception {
		writer.setValue(destDcm, cfg.getTags(), dcmSourceValueContainer, cfg.isOverwrite(), cfg.getTagsSiblings());
	}
	
	/**
	 * Source and target paths come from the two halves of the cfg. The overwrite flag is taken
	 * only from the target half.
	 */
	public void replaceValues(Attributes source, Attributes target, DcmValueReplaceCfg cfg) throws Exception {
		DcmValueReplacer.replaceValue(
				source, cfg.getSource().getTags(), cfg.getSource().getTagsSiblings(), 
				target, cfg.getTarget().getTags(), cfg.getTarget().getTagsSiblings(), 
				cfg.getTarget().isOverwrite());
	}
	
	/**
	 * Same delegation as replaceValues.
	 */
	public void replaceValue(Attributes source, Attributes target, DcmValueReplaceCfg cfg) throws Exception {
		DcmValueReplacer.replaceValue(
				source, cfg.getSource().getTags(), cfg.getSource().getTagsSiblings(), 
				target, cfg.getTarget().getTags(), cfg.getTarget().getTagsSiblings(), 
				cfg.getTarget().isOverwrite());
	}
	
	
	/**
	 * The first lookup runs untimed, so the timing covers only a repeated lookup of the same tag.
	 * The printed time is a difference of milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		VR vr = ElementDictionary.vrOf(Tag.AccessionNumber, null);
		
		double time = System.currentTimeMillis();

		vr = ElementDictionary.vrOf(Tag.AccessionNumber, null);
		
		double stop =  System.currentTimeMillis();
		System.out.println("VR:"+vr + " time:"+(stop-time));
	}
	
	/**
	 * Each config entry is "path,sibling,...": the first token is a full tag path and each later
	 * token is a sibling tag.
	 */
	protected static void testDcmTools() throws Exception {
		File fCp = new File("/Users/tester/workspace/testdata/data-in/PACS_SP_ALL_TAGS/1.3.12.2.1107.5.1.4.36085.2.0.3752007885352473");
    	DicomInputStream dCp = new DicomInputStream(fCp);
    	Attributes dcm = dCp.readDataset();
    	dCp.close();
    	
    	String[] config = {"StudyDate,StudyInstanceUID", "ProcedureCodeSequence.CodeValue,CodeMeaning"};
    	
    	if (config == null || config.length < 2) {
    		throw new Exception("Malformed config!");
    	}
    	
    	String source = config[0];
        String target = config[1];

        String[] sourceSplit = source.split(",");
        String[] targetSplit = target.split(",");

        // For "StudyDate,StudyInstanceUID", sourceTags holds the tags for StudyDate and
        // sourceTagsL holds the StudyInstanceUID tag.
        int[] sourceTags = DcmValueHelper.getTags(sourceSplit[0]);
        
        List<Integer> sourceTagsL = new ArrayList<Integer>();
        
        for (int i=1; i<sourceSplit.length; i++) {
        	int[] sourceTagsE = DcmValueHelper.getTags(sourceSplit[i]);
        	// Only the first tag of each sibling entry is kept, so a sibling written as a dotted
        	// path loses everything after its first tag.
        	sourceTagsL.add(sourceTagsE[0]);
        }
        
        LOG.trace("extendedSourceTagsL:"+sourceTagsL);
        
        // For "ProcedureCodeSequence.CodeValue,CodeMeaning", the path gives the target tags and
        // CodeMeaning becomes the target's sibling.
        int[] targetTags = DcmValueHelper.getTags(targetSplit[0]);
        
        List<Integer> targetTagsL = new ArrayList<Integer>();
        
    	// add all further tags as sibling tags
		for (int i=1; i<targetSplit.length; i++) {
			int[] extendTags = DcmValueHelper.getTags(targetSplit[i]);
			targetTagsL.add(extendTags[0]);
		}
		
		LOG.trace("extendedTagetTagsL:"+targetTagsL);
		
		List<DcmValueContainer> dcmValues = DcmValueReader.getInstance().getValues(dcm, sourceTags, sourceTagsL);
		
		System.out.println("DcmValueContainer: "+dcmValues);
		
		if (dcmValues == null || dcmValues.isEmpty()) {
			return;
		}
		
		Attributes dcmNew = new Attributes();
		
		DcmValueContainer current = dcmValues.get(0);
		System.out.println("current: "+current);
		System.out.println("dcmNew1: \n"+dcmNew);
		// Only the first read container is written, with overwrite on, into an empty dataset.
		DcmValueWriter.getInstance().setValue(dcmNew, targetTags, current, true, targetTagsL);
		System.out.println("dcmNew2: \n"+dcmNew);
		
		// AccessionNumber is written to the same target path twice, first without and then with
		// overwrite, so the two printouts show whether the earlier value survives.
		dcmValues = DcmValueReader.getInstance().getValues(dcm, DcmValueHelper.getTags("AccessionNumber"), sourceTagsL);
		if (dcmValues == null || dcmValues.isEmpty()) {
			return;
		}
		DcmValueWriter.getInstance().setValue(dcmNew, targetTags, dcmValues.get(0), false, targetTagsL);
		System.out.println("dcmNew3-override-false: \n"+dcmNew);
		DcmValueWriter.getInstance().setValue(dcmNew, targetTags, dcmValues.get(0), true, targetTagsL);
		System.out.println("dcmNew4-override-true: \n"+dcmNew);
	}
	
	

	protected static void testDcmToolsWithCfg() throws Exception {
		File fCp = new File("/Users/tester/workspace/testdata/data-in/PACS_SP_ALL_TAGS/1.3.12.2.1107.5.1.4.36085.2.0.3752007885352473");
    	DicomInputStream dCp = new DicomInputStream(fCp);
    	Attributes dcm = dCp.readDataset();
    	dCp.close();
    	
    	String cfgString = "STY:ProcedureCodeSequence.CodeValue,CodeMeaning;KOS[OVERWRITE]:AdmissionID,PatientID";
    	// DcmValueReplaceCfg parses the whole string into its source and target halves.
    	DcmValueReplaceCfg cfg = new DcmValueReplaceCfg(cfgString);
    	
    	Attributes dcmNew = new Attributes();
    	
		System.out.println("dcm-org:");
    	System.out.println(dcm);
    	
    	System.out.println("dcm-new-before:");
    	System.out.println(dcmNew);
    	
    	// This overload takes the parsed cfg as a whole instead of its separate tag arrays.
    	DcmValueReplacer.replaceValue(dcm, dcmNew, cfg);
    	
    	System.out.println("dcm-new-after:");
    	System.out.println(dcmNew);
	}
	
	

	
	protected static void parseCfg() throws Exception {
		// Source entries may list several siblings after the path, here A and B.
		String cfg = "SER:RequestAttributesSequence.RequestedProcedureID,A,B;KOS[OVERWRITE]:AdmissionID";
		
		DcmValueReplaceCfg cfgReplace = new DcmValueReplaceCfg(cfg);
		
		System.out.println(cfgReplace);
	}
}
