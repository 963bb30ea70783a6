/*
 * Builds a single string DcmValue by joining the values held in a DcmValueContainer; copyValue
 * only passes its target through.
 */
package com.dalvelia.arc.handler.xdskos.dcm.creator;

import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValue;
import com.dalvelia.arc.handler.xdskos.dcm.values.DcmValueContainer;

import java.util.Iterator;

import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueCreator {
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueCreator.class);
	
	public static DcmValue mergeDcmStringValues(DcmValueContainer container, int tag, VR vr, SpecificCharacterSet cs, boolean bigEndian, String spacer) throws Exception {
		// The VR check runs before any iteration, so a non-string VR fails even when the container
		// is empty.
		if (!vr.isStringType()) {
			throw new Exception("VR must be a StringType.");
		}
		
		StringBuffer sb = new StringBuffer();
		Iterator<DcmValue> iterator = container.iterator();
		// The spacer goes only between values and is also passed to each value's getValueAsString;
		// 'A','B','C' with spacer '\\' give 'A\\B\\C', and an empty container gives an empty
		// buffer.
		while (iterator.hasNext()) {
			DcmValue dcmValue = iterator.next();
			String value = dcmValue.getValueAsString(spacer);
			sb.append(value);
			if (iterator.hasNext()) {
				sb.append(spacer);
			}
		}
		
		return new DcmValue(sb, vr, tag, bigEndian, cs);
		
	}
	
	/**
	 * Currently returns dcmValueTarget unchanged.
	 */
	public static DcmValue copyValue(DcmValue dcmValueSource, DcmValue dcmValueTarget) {
		return dcmValueTarget;
	}
	
}
