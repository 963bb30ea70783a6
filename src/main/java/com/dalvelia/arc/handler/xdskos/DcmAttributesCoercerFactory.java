/*
 * Applies named attribute coercions to a KOS, its study and its series, looking each name up in a
 * fixed registry held by one shared instance. Callers pass the names in the order they should run.
 * Every coercer receives the same three objects and changes them in place.
 */
package com.dalvelia.arc.handler.xdskos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of named coercers applied to KOS, study and series attributes.
 */
public class DcmAttributesCoercerFactory {

	protected static final Logger Log = LoggerFactory.getLogger(DcmAttributesCoercerFactory.class);
	
	/**
	 * Created eagerly. The constructor is protected, so other code reaches the registry through
	 * getInstance.
	 */
	protected final static DcmAttributesCoercerFactory instance = new DcmAttributesCoercerFactory(); 
	
	public static DcmAttributesCoercerFactory getInstance() {
		return instance;
	}

	/**
	 * Filled only in the constructor, keyed by the names that callers pass to coerce.
	 */
	protected Map<String,IDcmAttributesCoercer> dcmAttributesCoercer = new HashMap<String, DcmAttributesCoercerFactory.IDcmAttributesCoercer>();
	
	protected DcmAttributesCoercerFactory() {
		this.dcmAttributesCoercer.put("SHUTTERDOC", new ShutterDocCoercer());
		this.dcmAttributesCoercer.put("DcmCoercer", new DcmCoercer());
	}
	
	/**
	 * Runs the coercers in array order, so a later one sees the changes of an earlier one. A name
	 * listed twice runs twice, and an unknown name is logged and skipped. A null array throws
	 * NullPointerException.
	 */
	public void coerce(Attributes kos, Attributes sty, List<Attributes> sers, String[] applicableCoercers) {
		for (int i=0; i<applicableCoercers.length; i++) {
			IDcmAttributesCoercer applicableCoercer = this.dcmAttributesCoercer.get(applicableCoercers[i]);
			if (applicableCoercer == null) {
				Log.warn("Coercer " + applicableCoercers[i] + " not available. No coercing performed.");
			} else {
				applicableCoercer.coerce(kos, sty, sers);
			}
		}
	}
	
	
	
	protected interface IDcmAttributesCoercer {
		public abstract void coerce(Attributes kos, Attributes sty, List<Attributes> sers);
	}
	
	// Copies the first non-empty RequestedProcedureID found in a series' request
	// attributes into the AdmissionID of the study and the KOS.
	protected static class ShutterDocCoercer implements IDcmAttributesCoercer {

		@Override
		public void coerce(Attributes kos, Attributes sty, List<Attributes> sers) {
			// Series are scanned in list order, and the first match across all series ends the
			// method. Any existing AdmissionID is overwritten. If no series has a non-empty
			// RequestedProcedureID, nothing is changed.
			for (int i=0; i<sers.size(); i++) {
				Attributes ser = sers.get(i);
				Sequence reqAttrSeq = ser.getSequence(Tag.RequestAttributesSequence);
				if (reqAttrSeq == null || reqAttrSeq.isEmpty()) {
					continue;
				} else {
					for (int j=0; j<reqAttrSeq.size(); j++) {
						Attributes reqAttr = reqAttrSeq.get(j);
						String admissionId = reqAttr.getString(Tag.RequestedProcedureID);
						if (admissionId != null && !admissionId.isEmpty()) {
							sty.setString(Tag.AdmissionID, VR.LO, admissionId);
							kos.setString(Tag.AdmissionID, VR.LO, admissionId);
							return;
						}
					}
				}
			}
		}
	}

	protected static class DcmCoercer implements IDcmAttributesCoercer {

		@Override
		public void coerce(Attributes kos, Attributes sty, List<Attributes> sers) {
			// TODO implement me
			System.out.println("TODO IMPLEMENT ME!!!!");
		}
	}
}
