package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.ihe.dicom.kos.IKosMergingRule;

import java.util.HashSet;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * Base for merging rules. Series are compared by the ReferencedSOPInstanceUIDs in their
 * ReferencedSOPSequence, ignoring order.
 */
public abstract class KosMergingRule implements IKosMergingRule {

	/**
	 * returns true if sup and set have the same entries.
	 */
	protected static boolean isEqualSet(Attributes sup, Attributes set) {

		Sequence supSeq = sup.getSequence(Tag.ReferencedSOPSequence);
		Sequence setSeq = set.getSequence(Tag.ReferencedSOPSequence);

		if(supSeq == null && setSeq == null) {
			return true;
		}

		if(supSeq == null || setSeq == null) {
			return false;
		}

		// Equal size plus containment is the test, and duplicates are not counted. Example: sup
		// {A,B} and set {A,A} compare equal.
		if(supSeq.size() != setSeq.size()) {
			return false;
		}

		return isSuperSet(sup, set);
	}

	/**
	 * Returns true if superset is a superset of subset
	 * or in other words, all instances of subset are contained in superset.
	 */
	protected static boolean isSuperSet(Attributes sup, Attributes set) {

		Sequence supSeq = sup.getSequence(Tag.ReferencedSOPSequence);
		Sequence setSeq = set.getSequence(Tag.ReferencedSOPSequence);

		if(supSeq == null && setSeq == null) {
			return true;
		}

		// A missing sequence in set counts as empty, which any sup contains.
		if(supSeq != null && setSeq == null) {
			return true;
		}

		if(supSeq == null && setSeq != null) {
			return false;
		}

		// supSeq != null && setSeq != null
		Set<String> supSet = new HashSet<String>(supSeq.size());

		Attributes item;
		for(int i = 0; i < supSeq.size(); i++) {
			item = supSeq.get(i);
			supSet.add(item.getString(Tag.ReferencedSOPInstanceUID));
		}

		for(int i = 0; i < setSeq.size(); i++) {
			item = setSeq.get(i);
			if(!supSet.contains(item.getString(Tag.ReferencedSOPInstanceUID))) {
				return false;
			}
		}

		return true;
	}
}
