/*
 * Parses one value-selection config of the form selector[options]:tagPath,sibling,... into a
 * selector, an option list, a tag path and single-tag siblings. The constructor calls parse at
 * once, so a constructed object is already filled, or construction threw an Exception. The setters
 * can override the parsed parts afterwards. DcmValueReader reads the tags and siblings to locate
 * values, and isOverwrite reports the one option this class checks.
 */
package com.dalvelia.arc.handler.xdskos.dcm.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *  DALDELOR <br/><br/>
 *  
 *  Defines the Tags from which the Values should be selected.
 *  
 */
public class DcmValueCfg {
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueCfg.class);
	
	/**
	 * Text before the first colon, with any bracketed option block cut off.
	 */
	protected String dcmSelected;
	protected List<String> options;  //currently only 'OVERWRITE' is evaluated
	protected int[] tags;
	/**
	 * Each sibling path must resolve to exactly one tag; the list stays null when the config names
	 * no siblings.
	 */
	protected List<Integer> tagsSiblings; //Only one Tag allowed

	
	public DcmValueCfg(String cfg) throws Exception {
		parse(cfg);
	}
	
    public void parse(String toParse) throws Exception {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Parsing: '"+toParse+"'");
    	}
    	parseValues(toParse);
    }

	protected void parseValues(String toParse)
			throws Exception {
		// The first colon separates the selector from the tag path; everything after it is treated
		// as the path.
		int indexDcmPartDelimiter = toParse.indexOf(":");
		if (LOG.isTraceEnabled()) {
			LOG.trace("IndexDcmSelector: "+indexDcmPartDelimiter);
		}
		if (indexDcmPartDelimiter == -1) {
			throw new Exception("Malformed cfg! Missing Dcm-Part");
		}
		
		dcmSelected = toParse.substring(0, indexDcmPartDelimiter);
		
		// Brackets are searched in the whole string but cut out of dcmSelected, so the option
		// block must sit before the colon; for 'A[OVERWRITE,X]:P', '[' is at 1, ']' at 13 and the
		// colon at 14, giving options [OVERWRITE, X] and dcmSelected 'A'.
		int indexOptionsStart = toParse.indexOf("[");
		
		if (indexOptionsStart >= 0) {
			int indexOptionsEnd = toParse.indexOf("]");
			if (LOG.isTraceEnabled()) {
				LOG.trace("IndexOptionsEnd: "+indexOptionsEnd);
			}
			if (indexOptionsEnd == -1) {
				throw new Exception("Malformed cfg...");
			}
			
			String optionsPart = dcmSelected.substring(indexOptionsStart+1, indexOptionsEnd);
			if (LOG.isTraceEnabled()) {
				LOG.trace("OptionsPart: "+optionsPart);
			}
			// Options are not trimmed, so 'OVERWRITE, X' yields ' X'; the list from Arrays.asList
			// is fixed-size.
			String[] optionsSplit = optionsPart.split(",");
			options = Arrays.asList(optionsSplit);
			dcmSelected = dcmSelected.substring(0, indexOptionsStart);
		}

		//tagPart
		if (LOG.isTraceEnabled()) {
			LOG.trace("DcmSelected: "+dcmSelected);
		}
		String tagPath = toParse.substring(indexDcmPartDelimiter+1);
		if (LOG.isTraceEnabled()) {
			LOG.trace("TagPath: "+tagPath);
		}
		String[] tagPathParts = tagPath.split(",");
		if (LOG.isTraceEnabled()) {
			LOG.trace("TagPathParts: "+Arrays.toString(tagPathParts));
		} 
		// Comma parts after the first are siblings, read from the same item as the main value; for
		// ':P,S1,S2' the siblings are S1 then S2.
		if (tagPathParts.length > 1) {
			tagsSiblings = new ArrayList<>(tagPathParts.length-1);
			for (int i = 1; i < tagPathParts.length; i++) {
				String currentSibling = tagPathParts[i];
				int[] tagSibling = TagUtils.parseTagPath(currentSibling); //NOSONAR
				if (tagSibling.length > 1) {
					throw new Exception("Malformed Config! Siblings can have only one tag");
				} 
				tagsSiblings.add(tagSibling[0]);
			}
		}
		tagPath = tagPathParts[0];
		// Parsed after the siblings. Any exception from TagUtils propagates as is, unlike in
		// DcmValueHelper.getTags.
		tags = TagUtils.parseTagPath(tagPath); //NOSONAR
		if (LOG.isTraceEnabled()) {
			LOG.trace("TagsSiblings: "+tagsSiblings);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Tags: "+tagPath);
		}
		
	}

	protected boolean hasOption(String option) {
		if (options != null) {
			if (options.contains(option)) {
				return true;
			}
		}
		return false;
	}	
	
	public boolean isOverwrite() {
		return hasOption("OVERWRITE");
	}
	
	public String getDcmSelected() {
		return dcmSelected;
	}

	public void setDcmSelected(String dcmSelected) {
		this.dcmSelected = dcmSelected;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public int[] getTags() {
		return tags;
	}

	public void setTags(int[] tags) {
		this.tags = tags;
	}

	public List<Integer> getTagsSiblings() {
		return tagsSiblings;
	}

	public void setTagsSiblings(List<Integer> tagsSiblings) {
		this.tagsSiblings = tagsSiblings;
	}

	@Override
	public String toString() {
		return "DcmValueCfg [dcmSelected="+dcmSelected+", options="+options+", tags="+Arrays.toString(tags)+", tagSiblings="+tagsSiblings+"]";
	}
	
}
