/*
 * Builds XDS register requests for a KOS and checks the document metadata the composers produce.
 * The input is a fixed study with two series. The constructor prepares every input once: the study
 * attributes, a KOS built with DcmKosConstr, and a KosAEExtension rule whose templates draw on
 * those attributes. Each expected string can therefore be traced back to a template there. newKos
 * covers a first submission with APPC codes. replaceAndStorno derives a replacement, an update and
 * a storno request from one earlier query result.
 */
package com.dalvelia.arc.handler.xds;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource.XDSFlag;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq.XdsUpdateDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class XDSStoreComposerTest {

	/**
	 * Type suffix of the set-id reference, used in the rule's template and in the earlier entry.
	 */
	static final String SetIdType = "urn:elga:iti:xds:2014:ownDocument_setId";
	/**
	 * dstPid is the patient in the target domain, and the storno carries it; oriPid is the source
	 * patient, from which sourcePatientId is built.
	 */
	final PixPatientId dstPid = new PixPatientId("X1", PixDomain.get("2.999.1.2"));
	final PixPatientId oriPid = new PixPatientId("P1", PixDomain.get("2.999.1.1"));
	final Attributes sty = new Attributes();
	/**
	 * Two series: CT from Clinic A with a manufacturer, and MR from Clinic B with a performing
	 * physician.
	 */
	final List<Attributes> sers = Arrays.asList(new Attributes(), new Attributes());
	final Attributes kos;
	final KosAEExtension rule = new KosAEExtension(null);
	final XDSDeviceExtension xdsDE = new XDSDeviceExtension();

	static Attributes code(String scheme, String value, String meaning) {
		Attributes code = new Attributes();
		code.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		code.setString(Tag.CodeValue, VR.SH, value);
		code.setString(Tag.CodeMeaning, VR.LO, meaning);
		return code;
	}

	/**
	 * JUnit makes a new instance per test, so each test gets freshly built attributes, KOS and
	 * rule.
	 */
	public XDSStoreComposerTest() {
		sty.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		sty.setString(Tag.StudyDate, VR.DA, "20240102");
		sty.setString(Tag.StudyTime, VR.TM, "093000");
		sty.setString(Tag.AccessionNumber, VR.SH, "ACC1");
		sty.setString(Tag.StudyDescription, VR.LO, "Thorax");
		sty.setString(Tag.PatientID, VR.LO, "P1");
		// T-D3000 is both an event code and the key of the appcAnatomies axis in appc(), where it
		// yields 5.
		sty.newSequence(0x00080063, 1).add(code("SRT", "T-D3000", "Chest"));
		// P-CHEST is the key of the appcProcedures axis, where it yields 3.
		sty.newSequence(Tag.ProcedureCodeSequence, 1).add(code("L", "P-CHEST", "Chest"));
		sers.get(0).setString(Tag.Modality, VR.CS, "CT");
		sers.get(0).setString(Tag.Manufacturer, VR.LO, "ACME");
		sers.get(0).setString(Tag.InstitutionName, VR.LO, "Clinic A");
		sers.get(1).setString(Tag.Modality, VR.CS, "MR");
		sers.get(1).setString(Tag.PerformingPhysicianName, VR.PN, "Doe^Jane");
		sers.get(1).setString(Tag.InstitutionName, VR.LO, "Clinic B");

		DcmKosConstr kc = new DcmKosConstr("1.2.3");
		kc.setConceptName("Manifest", "113030", "DCM", null);
		kc.setStudyModule(sty);
		kc.setPatientModule(sty);
		DcmKosConstr.RefSeries ser = kc.addStudy("1.2.3", 1).addSeries("1.2.3.1", 1);
		ser.setRetrieveInfo("ARCHIVE", null, null);
		ser.addInstance("1.2.3.1.1", UID.KeyObjectSelectionDocumentStorage, 1);
		kc.addContentSeq(1);
		kos = kc.get();
		DcmKosConstr.applySelection(kos);

		// One code under the key kos serves as class and type code, so 55113-5 is expected as
		// classCode and as the submission set's contentTypeCode.
		xdsDE.setIHECode("kos", new IHECode("kos", "1.3.6.1.4.1.19376.1.2.6.1", "55113-5", "Key images Document"));
		rule.setKosDocClass("kos");
		rule.setKosDocType("kos");
		// uniqueId is this OID, a ^, then the KOS SOP instance UID.
		rule.setKosXDSDocumentUniqueIdOID("1.2.40.99");
		// One author per series; in newKos each author also lists the institutions of all the
		// series.
		rule.setKosAuthor("${func:ElgaXdsKosAuthor}");
		rule.setKosAuthorInstitution("${dtag:Qry.InstitutionName}");
		// Completes the accession reference as ACC1^^^&1.2.40.99.1&ISO followed by the accession
		// suffix.
		rule.setKosAssigningAuthority("&1.2.40.99.1&ISO");
		// Each series modality becomes a reference; CT^^^^urn:modality is the one asserted.
		rule.setKosReferencedIds(new String[] { "${dtag:Qry.Modality}^^^^urn:modality" });
		rule.setKosAppendSetId(true);
		// With appending on, the KOS UID becomes a set-id reference of type SetIdType.
		rule.setKosSetIdEntry("${dtag:SOPInstanceUID}^^^&1.2.40.99&ISO^" + SetIdType);
		// The slot urn:flag:ct is written as true because a Qry.Modality value, CT, is among the
		// flag's values.
		XDSFlag flag = new XDSFlag("${dtag:Qry.Modality}");
		flag.slotName = "urn:flag:ct";
		flag.setValues(new String[] { "CT" });
		rule.setKosXDSFlags(new XDSFlag[] { flag });
		rule.setKosAppendAcquisitionModality(true);
		rule.setKosAppendAnatomicRegions(true);
		rule.setKosAppendAPPCCodes(true);
		// The event code looks up the StudyDescription Thorax in the multimap fucoCodes, which
		// yields code F1.
		rule.setKosXDSEventCodes(new EventCode[] { new EventCode("fuco", null, "${dtag:Qry.StudyDescription}", null, false, "fucoCodes") });
		Map<String, String> fuco = new HashMap<String, String>();
		fuco.put("code", "F1");
		fuco.put("schema", "1.2.40.0.34.5.11");
		fuco.put("display", "Radiology");
		rule.setMultiMaps(Collections.singletonMap("fucoCodes", Collections.singletonMap("Thorax", fuco)));
		// Clinic B is not in this list, and the SOO slot is then written as true.
		rule.setKosAllowedInstitutionNamesToElga(new String[] { "Clinic A" });
		// The title joins the modalities with a comma and adds the description, cut to 10
		// characters including the dots: "CT,MR - Thorax" becomes "CT,MR -...".
		rule.setKosElgaTitle(true);
		rule.setKosDescription("${dtag:Qry.StudyDescription}");
		rule.setKosTitleLimit(10);
	}

	/**
	 * APPC maps per axis, each value mapped to a code with schema s; the lateralities axis is
	 * null, which newKos has to allow.
	 */
	AppcContainer appc() {
		Map<String, Map<String, IHECode>> maps = new HashMap<String, Map<String, IHECode>>();
		String[][] axes = { { "appcModalities", "CT", "1", "CT" }, { "appcLateralities", null, "0", "" }, { "appcProcedures", "P-CHEST", "3", "Thorax pa" },
				{ "appcAnatomies", "T-D3000", "5", "Thorax" } };
		for (String[] axis : axes)
			maps.put(axis[0], axis[1] == null ? null : Collections.singletonMap(axis[1], new IHECode(axis[1], "s", axis[2], axis[3])));
		return new AppcContainer(maps);
	}

	static List<Object> list(JSONObject meta, String key) {
		return meta.getJSONArray(key).toList();
	}

	@Test
	public void newKos() throws Exception {
		// Lets the APPC code be built although the laterality map is missing.
		rule.setKosAllowIncompleteAppcCodes(true);
		XdsStoreSoapReq req = XDSStoreComposer.createStoreReq(dstPid, xdsDE, rule, oriPid, null, appc(), sty, kos, sers);
		JSONObject meta = req.getSubmissionSet(0).getDocument(0).getMetadata();
		assertEquals("1.2.40.99^" + kos.getString(Tag.SOPInstanceUID), meta.getString("uniqueId"));
		assertEquals("55113-5", meta.getJSONObject("classCode").getString("code"));
		// sourcePatientId comes from oriPid in its own domain, not from the destination ID.
		assertEquals("P1^^^&2.999.1.1&ISO", meta.getString("sourcePatientId"));
		JSONArray authors = meta.getJSONArray("authors");
		// The CT series has no model name, so its author is just modality^manufacturer.
		assertEquals("CT^ACME", authors.getJSONObject(0).getString("person"));
		assertEquals("^Doe^Jane", authors.getJSONObject(1).getString("person"));
		assertEquals(Arrays.asList("Clinic A", "Clinic B"), authors.getJSONObject(1).getJSONArray("institutions").toList());
		// The order is accession, then modality references, then the set id.
		assertEquals(Arrays.asList("ACC1^^^&1.2.40.99.1&ISO^urn:ihe:iti:xds:2013:accession", "CT^^^^urn:modality",
				kos.getString(Tag.SOPInstanceUID) + "^^^&1.2.40.99&ISO^" + SetIdType), list(meta, "referenceIdList"));
		assertEquals("true", meta.getJSONObject("slots").getString("urn:flag:ct"));
		assertEquals("Clinic B is not allowed", "true", meta.getJSONObject("slots").getString(XDSListComposer.SooSlot));
		String codes = meta.getJSONArray("eventCodes").toString();
		// The event codes hold both modalities, T-D3000, the composed APPC code and F1 from the
		// multimap.
		for (String c : new String[] { "\"code\":\"CT\"", "\"code\":\"MR\"", "\"code\":\"T-D3000\"", "\"code\":\"1.0.3.5\"", "\"name\":\"CT Thorax pa Thorax\"", "\"code\":\"F1\"" })
			assertTrue(c + " in " + codes, codes.contains(c));
		assertEquals("ELGA title: modalities - description, cropped", "CT,MR -...", meta.getString("title"));
		assertEquals("Thorax", meta.getString("description"));
		assertEquals("55113-5", req.getSubmissionSet(0).getMetadata().getJSONObject("contentTypeCode").getString("code"));
	}

	@Test
	public void replaceAndStorno() throws Exception {
		// The earlier entry as a query would return it: id, version, its own set-id reference, SOO
		// false and one author.
		JSONObject entry = new JSONObject().put("id", "urn:uuid:old").put("version", "2")
				.put("referenceIdList", new JSONArray().put("SET1^^^&1.2&ISO^" + SetIdType)).put("slots", new JSONObject().put(XDSListComposer.SooSlot, "false"))
				.put("authors", new JSONArray().put(new JSONObject().put("person", "^Old^Author")));
		XdsQueryResult old = new XdsQueryResult(entry);

		// The replacement points at the old id and version, keeps the old set-id reference and
		// copies its SOO value.
		JSONObject meta = XDSStoreComposer.createStoreReqForReplace(old, dstPid, xdsDE, rule, oriPid, null, sty, kos, sers).getSubmissionSet(0).getDocument(0).getMetadata();
		assertEquals("urn:uuid:old", meta.getString("replaces"));
		assertEquals("2", meta.getString("replacesVersion"));
		assertTrue(list(meta, "referenceIdList").contains("SET1^^^&1.2&ISO^" + SetIdType));
		assertEquals("the SOO of the replaced entry", "false", meta.getJSONObject("slots").getString(XDSListComposer.SooSlot));
		assertFalse("no APPC maps, no APPC code", meta.getJSONArray("eventCodes").toString().contains(XDSListComposer.AppcScheme));

		XdsUpdateDocument upd = new XdsUpdateSoapReq("1.2.3").addDocument(old);
		// The update refreshes the description and the references from the rule's templates; its
		// author list is asserted empty, so ^Old^Author is dropped.
		XDSDocumentComposer.updateExistingKos(upd, xdsDE, rule, oriPid, null, sty, kos, sers);
		meta = upd.getMetadata();
		assertEquals("Thorax", meta.getString("description"));
		assertEquals("authors from the rule alone", 0, meta.getJSONArray("authors").length());
		assertTrue(list(meta, "referenceIdList").contains("CT^^^^urn:modality"));

		// Rendered as XML, the storno names the old entry id, keeps the old author and carries the
		// destination patient ID with & escaped as &amp; and the class code.
		String storno = XDSStoreComposer.createStornoReq(old, dstPid, xdsDE, rule, oriPid, null, null, sty, kos, sers).toXml();
		for (String s : new String[] { "Storno KOS", "^Old^Author", "X1^^^&amp;2.999.1.2&amp;ISO", "entryId=\"urn:uuid:old\"", "55113-5" })
			assertTrue(s + " in " + storno, storno.contains(s));
	}
}
