/*
 * Tests two ways of setting values on a KOS dataset: copying values from a study dataset under a
 * config string of the form "STY:source paths;KOS[flags]:target paths", and a coercer factory that
 * fills AdmissionID from series request attributes. The first test checks that existing values are
 * kept unless OVERWRITE is given, that a sibling value is taken from the first sequence item, and
 * that a missing target sequence is created only when the source has a value. It also checks two
 * config errors.
 */
package com.dalvelia.arc.handler.xdskos;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.xdskos.dcm.config.DcmValueReplaceCfg;
import com.dalvelia.arc.handler.xdskos.dcm.replace.DcmValueReplacer;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Test;

public class DcmValueReplaceTest {

	/**
	 * Appends one item with CodeValue and CodeMeaning and returns it; the sequence is created on
	 * the first call, so later calls add items to the same sequence.
	 */
	static Attributes code(Attributes parent, int seqTag, String value, String meaning) {
		Sequence seq = parent.getSequence(seqTag);
		if (seq == null)
			seq = parent.newSequence(seqTag, 1);
		Attributes item = new Attributes();
		item.setString(Tag.CodeValue, VR.SH, value);
		item.setString(Tag.CodeMeaning, VR.LO, meaning);
		seq.add(item);
		return item;
	}

	@Test
	public void tagPathCopy() throws Exception {
		Attributes sty = new Attributes();
		code(sty, Tag.ProcedureCodeSequence, "CT-TH", "CT Thorax");
		code(sty, Tag.ProcedureCodeSequence, "CT-AB", "CT Abdomen");
		Attributes kos = new Attributes();
		kos.setString(Tag.AdmissionID, VR.LO, "old");

		// Source and target paths pair up by position: CodeValue goes to AdmissionID and
		// CodeMeaning to StudyDescription.
		DcmValueReplacer.replaceValue(sty, kos, new DcmValueReplaceCfg("STY:ProcedureCodeSequence.CodeValue,CodeMeaning;KOS:AdmissionID,StudyDescription"));
		assertEquals("kept without OVERWRITE", "old", kos.getString(Tag.AdmissionID));
		assertEquals("first item's sibling fills the empty target", "CT Thorax", kos.getString(Tag.StudyDescription));

		// With the OVERWRITE flag, the first item's CodeValue "CT-TH" replaces the existing "old".
		new DcmValueTool().replaceValues(sty, kos, new DcmValueReplaceCfg("STY:ProcedureCodeSequence.CodeValue;KOS[OVERWRITE]:AdmissionID"));
		assertEquals("CT-TH", kos.getString(Tag.AdmissionID));

		// into a sequence path that does not exist yet, and a source without values
		DcmValueReplacer.replaceValue(sty, kos, new DcmValueReplaceCfg("STY:StudyID;KOS:ProcedureCodeSequence.CodeValue"));
		// Without a StudyID in the source, the target sequence must not be created.
		assertNull(kos.getSequence(Tag.ProcedureCodeSequence));
		sty.setString(Tag.StudyID, VR.SH, "S1");
		DcmValueReplacer.replaceValue(sty, kos, new DcmValueReplaceCfg("STY:StudyID;KOS:ProcedureCodeSequence.CodeValue"));
		assertEquals("S1", kos.getSequence(Tag.ProcedureCodeSequence).get(0).getString(Tag.CodeValue));

		try {
			new DcmValueReplaceCfg("STY:StudyID");
			fail("a config needs source and target");
		} catch (Exception expected) {
		}
		try {
			DcmValueReplacer.replaceValue(sty, kos, new DcmValueReplaceCfg("STY:StudyID;KOS:AdmissionID,StudyDescription"));
			fail("two target tags need two source values");
		} catch (Exception expected) {
		}
	}

	@Test
	public void coercers() {
		Attributes kos = new Attributes();
		Attributes sty = new Attributes();
		Attributes ser1 = new Attributes();
		Attributes ser2 = new Attributes();
		Attributes req = new Attributes();
		req.setString(Tag.RequestedProcedureID, VR.SH, "RP42");
		ser2.newSequence(Tag.RequestAttributesSequence, 1).add(req);
		List<Attributes> sers = Arrays.asList(ser1, ser2);

		// Only ser2 has a RequestedProcedureID, "RP42", inside its RequestAttributesSequence; the
		// coercer is expected to write it as AdmissionID into both the study and the KOS.
		DcmAttributesCoercerFactory.getInstance().coerce(kos, sty, sers, new String[] { "Unknown", "SHUTTERDOC" });
		assertEquals("RP42", sty.getString(Tag.AdmissionID));
		assertEquals("RP42", kos.getString(Tag.AdmissionID));
	}
}
