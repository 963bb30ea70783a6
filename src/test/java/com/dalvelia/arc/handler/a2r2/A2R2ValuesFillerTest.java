/*
 * Exercises A2R2ValuesFiller through its whole life in one test. Values are first registered per
 * resource as templates. They are then resolved against DICOM attributes, later against an XDS
 * store request, and finally cleared of whatever is still unresolved. The assertions depend on
 * that order, because XDS placeholders survive the DICOM pass and only become empty in
 * handleUnresolvedValues. A second test checks that an unknown multi-value mode is rejected as
 * soon as the value is added.
 */
package com.dalvelia.arc.handler.a2r2;

import static org.junit.Assert.*;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Test;

public class A2R2ValuesFillerTest {

	@Test
	public void collectResolveAndClear() throws Exception {
		Attributes sty = new Attributes();
		sty.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		Attributes ct = new Attributes();
		ct.setString(Tag.Modality, VR.CS, "CT");
		Attributes mr = new Attributes();
		mr.setString(Tag.Modality, VR.CS, "MR");
		List<Attributes> sers = Arrays.asList(ct, mr);

		A2R2ValuesFiller filler = new A2R2ValuesFiller();
		filler.addA2R2ValueDicom(A2R2ResourceItem.StudyInstanceUid, "${dtag:Qry.StudyInstanceUID}");
		// ${mvmode:index} expands the Modality value into numbered keys, so Modality.1 holds CT
		// and Modality.2 holds MR, in series order. The plain Modality key stays unresolved and
		// becomes empty later.
		filler.addA2R2ValueDicom(A2R2ResourceItem.Modality, "${mvmode:index}${dtag:Qry.Modality}");
		// Without a mode the two series modalities form one packed multi-value, which is split and
		// stored joined by a comma as "CT, MR".
		filler.addA2R2ValueDicom(A2R2ResourceItem.ModalitiesInStudy, "${dtag:Qry.Modality}", sty, null, sers);
		filler.addA2R2ValueTransaction("title", "KOS ${xds:title}");
		filler.addA2R2ValueTransaction("slot", "${xds:slots.none}");
		filler.setA2R2ValueContextId("ctx-1");
		// Fills the audit-event metadata resource; the test only checks that msgID ends up set
		// there.
		filler.populateDefinedAuditEventMetadata();

		filler.resolveA2R2ValuesDicom(sty, null, sers);
		assertEquals("1.2.3", filler.getA2R2Value(A2R2ValuesFiller.ResourceDicom, A2R2ResourceItem.StudyInstanceUid));
		assertEquals("one packed value, split and joined", "CT, MR", filler.getA2R2Value(A2R2ValuesFiller.ResourceDicom, A2R2ResourceItem.ModalitiesInStudy));
		assertEquals("CT", filler.getA2R2Value(A2R2ValuesFiller.ResourceDicom, A2R2ResourceItem.Modality + ".1"));
		assertEquals("MR", filler.getA2R2Value(A2R2ValuesFiller.ResourceDicom, A2R2ResourceItem.Modality + ".2"));
		// The DICOM pass leaves ${xds:...} tokens as they are, so the XDS pass can still fill
		// them.
		assertEquals("XDS variables wait", "KOS ${xds:title}", filler.getA2R2Value(A2R2ValuesFiller.ResourceTransaction, "title"));

		XdsStoreSoapReq soap = new XdsStoreSoapReq(new PixPatientId("X1", PixDomain.get("2.999.1.2")), false, "ctx-1");
		soap.addSubmissionSet().addDocument().setTitle("CT Thorax");
		// Only the document title is set, so xds:title becomes CT Thorax while xds:slots.none
		// finds no value and keeps its token.
		filler.resolveA2R2ValuesXdsDocument(soap);
		assertEquals("KOS CT Thorax", filler.getA2R2Value(A2R2ValuesFiller.ResourceTransaction, "title"));

		// Every token still unresolved becomes an empty string, which covers both the slot and the
		// plain Modality key.
		filler.handleUnresolvedValues();
		Map<String, String> transaction = filler.getValues().getValues().get(A2R2ValuesFiller.ResourceTransaction);
		assertEquals("", transaction.get("slot"));
		assertEquals("", filler.getA2R2Value(A2R2ValuesFiller.ResourceDicom, A2R2ResourceItem.Modality));
		assertEquals("ctx-1", filler.getA2R2ValueContextId());
		assertNotNull(filler.getA2R2Value(A2R2ValuesFiller.ResourceAuditEventMetadata, "msgID"));
	}

	/**
	 * index is an accepted mode but list is not, so addA2R2ValueDicom throws
	 * IllegalArgumentException at once.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownMultiValueMode() throws Exception {
		new A2R2ValuesFiller().addA2R2ValueDicom("x", "${mvmode:list}${dtag:Modality}", new Attributes(), null, null);
	}
}
