/*
 * Builds KOS datasets for a study by querying a PACS application entity. Its in-memory instance
 * store holds two CT instances in series number 2 and one MR instance in series number 1, reached
 * through an association source in which ARC calls PACS. The tests check the encoded KOS and the
 * query and series results written into the caller's containers. They also check reading a KOS
 * back into query form, and the errors or partial results when a UID, a series or the instances
 * are missing.
 */
package com.dalvelia.ihe.dicom.kos;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.xdskos.DeviceAssociationSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KosCreatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every AE made by ae, keyed by AE title; the association source looks up the called AET
	 * through aes::get.
	 */
	Map<String, ApplicationEntity> aes = new HashMap<>();
	ApplicationEntity pacs;
	IAssociationSource src;

	/**
	 * Each AE gets a Device of the same name and one connection on localhost port 104, and is
	 * added to aes.
	 */
	ApplicationEntity ae(String aet) {
		ApplicationEntity ae = new ApplicationEntity(aet);
		ae.addConnection(new Connection("localhost", 104));
		new Device(aet).addApplicationEntity(ae);
		aes.put(aet, ae);
		return ae;
	}

	/**
	 * A null series UID leaves SeriesInstanceUID out, which studyWithoutSeriesOrInstances relies
	 * on.
	 */
	static Attributes inst(String sty, String ser, String iuid, String mod, int serNo) {
		Attributes a = new Attributes();
		a.setString(Tag.PatientName, VR.PN, "Doe^Jane");
		a.setString(Tag.AccessionNumber, VR.SH, "ACC9");
		a.setString(Tag.StudyInstanceUID, VR.UI, sty);
		if (ser != null)
			a.setString(Tag.SeriesInstanceUID, VR.UI, ser);
		a.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		a.setString(Tag.Modality, VR.CS, mod);
		a.setInt(Tag.SeriesNumber, VR.IS, serNo);
		a.setString(Tag.InstitutionName, VR.LO, "Clinic");
		return a;
	}

	@Before
	public void setUp() {
		pacs = ae("PACS");
		pacs.getInstanceStore().add(inst("1.2.9", "1.2.9.1", "1.2.9.1.1", "CT", 2));
		pacs.getInstanceStore().add(inst("1.2.9", "1.2.9.1", "1.2.9.1.2", "CT", 2));
		pacs.getInstanceStore().add(inst("1.2.9", "1.2.9.2", "1.2.9.2.1", "MR", 1));
		// org.json accepts the single-quoted JSON; PACS is found through aes.
		src = DeviceAssociationSource.createCalled(ae("ARC"), aes::get, new JSONObject("{'calledAET': 'PACS', 'callingAET': 'ARC'}"));
	}

	Attributes kos(String styUid) throws Exception {
		// The query and series containers passed here are empty, and the observer name is the only
		// other value set.
		return KosCreator.createKosObj(src, styUid, null, null, new Attributes(), new ArrayList<>(), null, "Obs^Er", null, null);
	}

	@Test
	public void kosOfStudyFromArchive() throws Exception {
		Attributes qry = new Attributes();
		List<Attributes> sers = new ArrayList<>();
		byte[] bytes = KosCreator.createKosBytes(src, "1.2.9", null, null, qry, sers, null, "Obs^Er", null,
				Map.of("Series", new String[] { "InstitutionName" }));
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes);
		Attributes kos;
		try (DicomInputStream in = new DicomInputStream(f)) {
			kos = in.readDataset();
		}
		assertEquals(UID.KeyObjectSelectionDocumentStorage, kos.getString(Tag.SOPClassUID));
		assertEquals("Doe^Jane", kos.getString(Tag.PatientName));
		assertEquals("ACC9", kos.getString(Tag.AccessionNumber));
		// qry and sers are filled as side effects: the modalities in the study, and the series
		// sorted by SeriesNumber, so MR (1) comes before CT (2).
		assertArrayEquals(new String[] { "CT", "MR" }, qry.getStrings(Tag.ModalitiesInStudy));
		assertEquals("ordered by series number", "1.2.9.2", sers.get(0).getString(Tag.SeriesInstanceUID));
		Attributes ct = KosCreator.getReference(kos, "1.2.9", "1.2.9.1");
		assertEquals("PACS", ct.getString(Tag.RetrieveAETitle));
		assertEquals("Clinic", ct.getString(Tag.InstitutionName));
		assertEquals(2, ct.getSequence(Tag.ReferencedSOPSequence).size());
		assertEquals(1, KosCreator.getReference(kos, "1.2.9", "1.2.9.2").getSequence(Tag.ReferencedSOPSequence).size());

		Attributes sty = new Attributes();
		List<Attributes> back = new ArrayList<>();
		// Reading the KOS back gives both series and the same modalities.
		KosCreator.fillCFindFromKOS(kos, sty, back);
		assertEquals(2, back.size());
		assertArrayEquals(new String[] { "CT", "MR" }, sty.getStrings(Tag.ModalitiesInStudy));
		assertNull("unknown study", kos("9.9"));
		// A KOS built from sty alone, with no references, is expected to count as empty.
		assertTrue(KosCreator.isEmpty(KosCreator.createKosObj(sty, "Obs^Er")));
	}

	@Test
	public void studyWithoutSeriesOrInstances() throws Exception {
		// An empty UID, and a study whose only instance has no series UID, each fail with a
		// RuntimeException whose message names the cause.
		assertTrue(assertThrows(RuntimeException.class, () -> kos("")).getMessage().contains("does not contain a valid StudyInstanceUID"));
		pacs.getInstanceStore().add(inst("1.2.7", null, "1.2.7.1", "CT", 1));
		assertTrue(assertThrows(RuntimeException.class, () -> kos("1.2.7")).getMessage().contains("did not resolve any series"));
		// an archive that answers no instances of a series: the series stays referenced, without instances
		pacs.getDevice().setDimseRQHandler(Dimse.C_FIND_RQ, (as, pc, dimse, cmd, keys) -> {
			if (!"IMAGE".equals(keys.getString(Tag.QueryRetrieveLevel)))
				pacs.getInstanceStore().onDimseRQ(as, pc, dimse, cmd, keys);
			else {
				Attributes rsp = new Attributes();
				rsp.setInt(Tag.Status, VR.US, Status.Success);
				as.writeDimseRSP(pc, rsp, null);
			}
		});
		Attributes kos = kos("1.2.9");
		assertTrue(KosCreator.getReference(kos, "1.2.9", "1.2.9.1").getSequence(Tag.ReferencedSOPSequence).isEmpty());
		// A KOS with series references but no instances still does not count as empty.
		assertFalse(KosCreator.isEmpty(kos));
	}
}
