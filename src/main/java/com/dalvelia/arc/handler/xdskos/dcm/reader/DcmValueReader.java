/*
 * Walks a dcm4che Attributes dataset along a tag path and returns the values found as
 * DcmValueContainer objects, descending through every item of each sequence along the way. Each
 * getValues overload ends in the int[] version, which handles the top-level tag and hands any
 * sequence to the recursive getSequenceValues. Each container also receives the values of the
 * sibling tags, read from the same dataset or item as its main value.
 */
package com.dalvelia.arc.handler.xdskos.dcm.reader;

import com.dalvelia.arc.handler.xdskos.dcm.DcmValueHelper;
import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueCfg;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValueContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueReader {
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueReader.class);

	private static DcmValueReader instance = null;
	protected static Object LOCK = new Object();
	
	/**
	 * Creates the shared reader on the first call; the reader holds no per-call state.
	 */
	public static DcmValueReader getInstance() {
		
		if (instance == null) {
			synchronized (LOCK) {
				instance = new DcmValueReader();
			}
		}
		
		return instance;
	}

	public List<DcmValueContainer> getValues(Attributes dcm, DcmValueCfg cfg) throws Exception {
		return getValues(dcm, 
				cfg.getTags(),
				cfg.getTagsSiblings()
			);
	}
	
	public List<DcmValueContainer> getValues(Attributes dcm, String tagPath) throws Exception {
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("GetValues");
			LOG.trace("TagPath: '"+tagPath+"'");
		}
		// The first comma part is the tag path and later parts are siblings, of which only the
		// first tag of each is kept.
		String[] sourceSplit = tagPath.split(",");
		int[] sourceTags = DcmValueHelper.getTags(sourceSplit[0]); 
		List<Integer> sourceTagsSameLevelL = new ArrayList<Integer>();
		for (int i = 1; i < sourceSplit.length; i++) {
			int[] sourceTagsE = DcmValueHelper.getTags(sourceSplit[i]);
			sourceTagsSameLevelL.add(sourceTagsE[0]);
		}
		
		return getValues(dcm, sourceTags, sourceTagsSameLevelL);
	}
	
	
	/**
	 * Reads the values at the given tag path; the values of the sibling tags
	 * in sourceTagsSameLevelL are added to each found container.
	 */
	public List<DcmValueContainer> getValues(Attributes dcm, int[] tags, List<Integer> sourceTagsSameLevelL) throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("GetValues");
			LOG.trace("Tags: '"+Arrays.toString(tags)+"'");
		}
		
		// Tags are checked before the dataset, so null tags with a null dataset report the tags
		// error.
		if (tags == null || tags.length == 0) {
			throw new Exception("Tags are NULL or have no entries.");
		} else if (dcm == null) {
			throw new Exception("DCM Attributes are NULL.");
		} else {
			int tag = tags[0];
			if (LOG.isTraceEnabled()) {
				LOG.trace("Start-Tag: '"+tag+"'");
			}
			
			List<DcmValueContainer> dcmValueContainerList = new ArrayList<DcmValueContainer>(1);
			
			// Only the first tag is looked up at the top level; if it is absent or empty, the
			// result is an empty list, not an exception.
			boolean valueExists = dcm.containsValue(tag);
			if (valueExists) {
				VR vr = dcm.getVR(tag);
				
				if (LOG.isTraceEnabled()) {
					LOG.trace("VR: '"+vr+"'");
				}
				if ( VR.SQ == vr ) { //it is a Sequence
					if (LOG.isTraceEnabled()) {
						LOG.trace("Is a Sequence -> handle as Sequence");
					}
					// Recursion starts at depth 1, the index of the next tag to look for inside
					// the sequence items.
					dcmValueContainerList = getSequenceValues(tags, dcm.getSequence(tag), 1, dcmValueContainerList, sourceTagsSameLevelL, dcm.bigEndian(), dcm.getSpecificCharacterSet());
				} else {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Is not a Sequence -> handle as simple Value");
					}
					// A non-sequence first tag yields one container, and any further tags in the
					// path go unused.
					Object tagValue = _getDcmValue(dcm, tag, vr);
					if (LOG.isTraceEnabled()) {
						LOG.trace("tagValue: '"+tagValue+"'");
					}
					DcmValueContainer dcmValueContainer = new DcmValueContainer(tagValue, vr, tag, dcm.bigEndian(), dcm.getSpecificCharacterSet());
					dcmValueContainerList.add(dcmValueContainer);
					addExtendedSourceTags(sourceTagsSameLevelL, dcm.bigEndian(), dcm.getSpecificCharacterSet(), dcm, dcmValueContainer);
				}
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace("DcmValueContainerList: '"+dcmValueContainerList+"'");
			}

			return dcmValueContainerList;
		}
	}
	
	protected List<DcmValueContainer> getSequenceValues(int[] tags, Sequence sequence, int depth, List<DcmValueContainer> dcmValueContainerList, List<Integer> sourceTagsL, boolean bigEndian,
			SpecificCharacterSet cs) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("GetSequenceValues");
			LOG.trace("Tags: '"+Arrays.toString(tags)+"'");
			LOG.trace("Depth: '"+depth+"'");
		}
		if (sequence == null) {
			//nothing to do
			return dcmValueContainerList;
		}
		
		
		// depth indexes the tag to find in this sequence's items, and running past the path's end
		// means the sequence itself is the value. For tags [S1,S2,T], S1 items are searched for S2
		// at depth 1 and S2 items for T at depth 2. For [S1] alone, depth 1 equals the length, so
		// the whole S1 sequence becomes one container.
		int nextTag = depth >= tags.length ? -1 : tags[depth];
		if (LOG.isTraceEnabled()) {
			LOG.trace("NextTag: '"+nextTag+"'");
		}
		
		if (nextTag == -1) {
			//Last Tag level found
			if (LOG.isTraceEnabled()) {
				LOG.trace("Last Tag -> create Value as Sequence");
			}
			// -> save this as DcmValue
			DcmValueContainer dcmValueContainer = new DcmValueContainer(sequence, VR.SQ, tags[depth-1], bigEndian, cs); //depth-1 is correct since we want the sequence and not the next tag...
			dcmValueContainerList.add(dcmValueContainer);
			// Siblings of a whole-sequence result come from the dataset that holds the sequence.
			addExtendedSourceTags(sourceTagsL, bigEndian, cs, sequence.getParent(), dcmValueContainer);
		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Sequence-Size: '"+sequence.size()+"'");
			}
			for (int x = 0; x < sequence.size(); x++) { //always handle all Sequence-Entries 
				if (LOG.isTraceEnabled()) {
					LOG.trace("Sequence-Entry: '"+x+"'");
				}
				Attributes currentEntry = sequence.get(x);
				// Items that are empty or lack the next tag are skipped and add no container.
				if (currentEntry.isEmpty()) {
					continue;
				}
				VR nextVr = currentEntry.getVR(nextTag);
				if (LOG.isTraceEnabled()) {
					LOG.trace("VR: '"+nextVr+"'");
				}
				if (nextVr == null) {
					continue;
				}
				if ( VR.SQ == nextVr ) { //it is a Sequence
					if (LOG.isTraceEnabled()) {
						LOG.trace("Is a Sequence -> handle as Sequence");
					}
					Sequence nextSequence = currentEntry.getSequence(nextTag);
					// The recursion appends to the same list, so its return value is not needed.
					getSequenceValues(tags, nextSequence, depth + 1, dcmValueContainerList, sourceTagsL, bigEndian, cs);
				} else { //Simple value
					if (LOG.isTraceEnabled()) {
						LOG.trace("Is not a Sequence -> handle as simple Value");
					}
					// Each item that holds the tag gives its own container, so three matching
					// items give three results; tags after a non-sequence value are ignored.
					Object tagValue = _getDcmValue(currentEntry, nextTag, nextVr);
					//now collect data of current entry
					//save this as DcmValue
					DcmValueContainer dcmValueContainer = new DcmValueContainer(tagValue, nextVr, nextTag, bigEndian, cs);
					if (LOG.isTraceEnabled()) {
						LOG.trace("Adding DcmValueContainer to result: '"+dcmValueContainer+"'");
					}
					dcmValueContainerList.add(dcmValueContainer);
					
					addExtendedSourceTags(sourceTagsL, bigEndian, cs, currentEntry, dcmValueContainer);
				}
			}
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("DcmValues: '"+dcmValueContainerList+"'");
		}
		return dcmValueContainerList;
	}

	private void addExtendedSourceTags(List<Integer> sourceTagsL, boolean bigEndian, SpecificCharacterSet cs, Attributes currentEntry, DcmValueContainer dcmValueContainer) {
		if (currentEntry == null) {
			return;
		}
		if (currentEntry.isEmpty()) {
			return;
		}
		if (sourceTagsL == null) {
			return;
		}
		
		VR vr;
		Object tagValueE;
		for (Integer tag : sourceTagsL) {
			// A sibling absent from the entry has a null VR, so add still receives a null value
			// and a null VR for that tag.
			vr = currentEntry.getVR(tag);
			tagValueE = _getDcmValue(currentEntry, tag, vr);
			dcmValueContainer.add(tagValueE, vr, tag, bigEndian, cs);
		}
		
	}

	private Object _getDcmValue(Attributes currentEntry, int tag, VR vr) {
		if (vr == null) {
			return null;
		}
		if (currentEntry == null) {
			return null;
		}
		
		Object tagValueE = null;
		// String VRs are read as text through getString; all other VRs return the raw object from
		// getValue.
		if (vr.isStringType()) {
			tagValueE = currentEntry.getString(tag);
		} else {
			tagValueE = currentEntry.getValue(tag);
		}
		return tagValueE;
	}

	
}
