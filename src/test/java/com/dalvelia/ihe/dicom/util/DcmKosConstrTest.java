/*
 * Builds a Key Object Selection document step by step with DcmKosConstr, then checks the resulting
 * attributes. The steps are a concept name, study and patient modules copied from one dataset, one
 * referenced study with two series, and content items. It also checks that DcmValue combines
 * StudyDate and StudyTime into a Date and returns null when they are absent.
 */
package com.dalvelia.ihe.dicom.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.junit.Test;

public class DcmKosConstrTest {

	@Test
	public void keyObjectSelection() throws Exception {
		Attributes sty = new Attributes();
		sty.setString(Tag.PatientName, VR.PN, "Doe^John");
		sty.setString(Tag.AccessionNumber, VR.SH, "ACC1");
		sty.setString(Tag.StudyDate, VR.DA, "20240102");
		sty.setString(Tag.StudyTime, VR.TM, "0930");

		DcmKosConstr kc = new DcmKosConstr("1.2.3");
		// Code "113001" in scheme "DCM" becomes the concept name code checked below.
		kc.setConceptName("Rejected for Quality Reasons", "113001", "DCM", null);
		kc.setStudyModule(sty);
		kc.setPatientModule(sty);
		DcmKosConstr.RefStudy refSty = kc.addStudy("1.2.3", 1);
		DcmKosConstr.RefSeries ser1 = refSty.addSeries("1.2.3.1", 2);
		ser1.setRetrieveInfo("ARCHIVE", null, null);
		ser1.setInfo("CT", "Chest", 3, null, null);
		ser1.addInstance("1.2.3.1.1", UID.KeyObjectSelectionDocumentStorage, 2);
		ser1.addInstance("1.2.3.1.2", UID.KeyObjectSelectionDocumentStorage, 2);
		// addNoInstance gives the second series an empty ReferencedSOPSequence.
		refSty.addSeries("1.2.3.2", 2).addNoInstance();
		kc.addContentSeq(1);
		Attributes kos = kc.get();
		// applySelection runs on the finished dataset; the content sequence then has one item per
		// referenced instance, and the empty series adds none.
		DcmKosConstr.applySelection(kos);

		assertEquals(UID.KeyObjectSelectionDocumentStorage, kos.getString(Tag.SOPClassUID));
		assertEquals("KO", kos.getString(Tag.Modality));
		assertEquals("113001", kos.getSequence(Tag.ConceptNameCodeSequence).get(0).getString(Tag.CodeValue));
		assertEquals("Doe^John", kos.getString(Tag.PatientName));
		// PatientID was not in sty, yet it is present with no value, as a type 2 attribute.
		assertTrue("type 2 present, empty", kos.contains(Tag.PatientID) && !kos.containsValue(Tag.PatientID));
		Sequence refSers = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence);
		assertEquals("ARCHIVE", refSers.get(0).getString(Tag.RetrieveAETitle));
		assertEquals(3, refSers.get(0).getInt(Tag.SeriesNumber, -1));
		assertTrue(refSers.get(1).getSequence(Tag.ReferencedSOPSequence).isEmpty());
		Sequence content = kos.getSequence(0x0040A730);
		assertEquals("one item per referenced instance", 2, content.size());
		assertEquals("1.2.3.1.2", content.get(1).getSequence(Tag.ReferencedSOPSequence).get(0).getString(Tag.ReferencedSOPInstanceUID));

		// "20240102" and "0930" combine to 2024-01-02 09:30 in the default time zone.
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202401020930"), DcmValue.getStudyDateTimeD(sty));
		assertNull(DcmValue.getStudyDateTimeD(new Attributes()));
	}
}
