/*
 * Runs the archive host end to end on the sample host.json, with every "target/sample" folder
 * moved into a temporary folder. The tests then check the files each run leaves: spool records
 * under spool/<folder>, registry.json and KOS files under xds, and the transaction log under tlog.
 * Each test edits the config JSON through ae and kos, and run writes it out and passes its path
 * and the DICOM files to ArchiveHost.run. Later runs in the same test reuse the same temporary
 * folder, so spool, registry and log state carries over from earlier runs.
 */
package com.dalvelia.arc.handler.xdskos;

import static org.junit.Assert.*;

import com.dalvelia.tlog.elastic.utils.ElasticReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.daldelor.arc.ArchiveHost;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The KOS registration as the host example runs it, on the sample configuration with its folders
 * in a temporary folder.
 */
public class KosRegistrationHandlerTest {
	/**
	 * Study instance UID of the sample files; the assertions name series and instances by
	 * appending ".n" parts to it, such as Sty + ".1.2".
	 */
	static final String Sty = "1.2.826.0.1.3680043.9.7777.1";
	/**
	 * Sample DICOM folder, relative to the working directory; run puts it in front of bare file
	 * names.
	 */
	static final String Dcm = "stubs/sample/dicom/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * runSeconds 3, a one-second scheduler interval and zero retry grace time on the first device
	 * extension give the run time to process spooled work.
	 */
	JSONObject config() throws Exception {
		String cfg = new String(Files.readAllBytes(new File("stubs/sample/host.json").toPath()), "UTF-8");
		JSONObject json = new JSONObject(cfg.replace("target/sample", tmp.getRoot().getPath()));
		json.put("runSeconds", 3);
		json.getJSONArray("deviceExtensions").getJSONObject(0).put("schedulerInterval", "PT1S").put("autoRetryGraceTime", new JSONArray().put("PT0S"));
		return json;
	}

	/**
	 * The first AE entry; its "folder" is set by several tests to where the objects already held
	 * by the archive are read.
	 */
	JSONObject ae(JSONObject cfg) {
		return cfg.getJSONArray("aes").getJSONObject(0);
	}

	JSONObject kos(JSONObject cfg) {
		// The third extension of the first AE, which carries the KOS options these tests change,
		// such as pixFailureBehaviour and kosDoCacheSync.
		return ae(cfg).getJSONArray("extensions").getJSONObject(2);
	}

	/**
	 * A name containing a slash is passed as a path; any other name is taken as a sample file
	 * under Dcm.
	 */
	void run(JSONObject cfg, String... files) throws Exception {
		File file = new File(tmp.getRoot(), "host.json");
		Files.write(file.toPath(), cfg.toString().getBytes("UTF-8"));
		List<String> args = new ArrayList<String>(List.of(file.getPath()));
		for (String f : files)
			args.add(f.contains("/") ? f : Dcm + f);
		ArchiveHost.run(args.toArray(new String[0]));
	}

	List<JSONObject> logs(String folder) throws Exception {
		List<JSONObject> logs = new ArrayList<JSONObject>();
		// Every file below spool/<folder> is read, sorted by path, as one JSON object; an empty
		// folder name walks the whole spool tree, and Files.walk throws if the folder does not
		// exist.
		for (File f : Files.walk(new File(tmp.getRoot(), "spool/" + folder).toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().toArray(File[]::new))
			logs.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
		return logs;
	}

	JSONArray entries() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(tmp.getRoot(), "xds/registry.json").toPath()), "UTF-8")).getJSONArray("entries");
	}

	/** The instances the KOS of the entry references, each selected by a CONTAINS item. */
	TreeSet<String> refs(JSONObject entry) throws Exception {
		TreeSet<String> iuids = new TreeSet<String>(), selected = new TreeSet<String>();
		try (DicomInputStream in = new DicomInputStream(new File(tmp.getRoot(), "xds/" + entry.getString("file")))) {
			Attributes kos = in.readDataset();
			// Only the first evidence item is read, so the result covers the one study the KOS is
			// built for.
			for (Attributes ser : kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0).getSequence(Tag.ReferencedSeriesSequence))
				for (Attributes sop : ser.getSequence(Tag.ReferencedSOPSequence))
					iuids.add(sop.getString(Tag.ReferencedSOPInstanceUID));
			for (Attributes item : kos.getSequence(0x0040A730)) // Content Sequence
				if ("CONTAINS".equals(item.getString(Tag.RelationshipType)) && "COMPOSITE".equals(item.getString(Tag.ValueType)))
					selected.add(item.getSequence(Tag.ReferencedSOPSequence).get(0).getString(Tag.ReferencedSOPInstanceUID));
		}
		// This fails if any referenced instance is not selected, or if any selected instance is
		// missing from the evidence.
		assertEquals(iuids, selected);
		return iuids;
	}

	/** A sample file of another patient, in a folder of its own. */
	String copy(String name, String pid, File folder) throws Exception {
		Attributes obj;
		try (DicomInputStream in = new DicomInputStream(new File(Dcm + name))) {
			obj = in.readDataset();
		}
		obj.setString(Tag.PatientID, VR.LO, pid);
		folder.mkdirs();
		File f = new File(folder, name);
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(f), UID.ExplicitVRLittleEndian)) {
			// File meta information built from the object's own SOP UIDs is written before the
			// dataset, so the copy reads back like the samples.
			out.writeDataset(Attributes.createFileMetaInformation(obj.getString(Tag.SOPInstanceUID), obj.getString(Tag.SOPClassUID), UID.ExplicitVRLittleEndian), obj);
		}
		return f.getPath();
	}

	@Test
	public void spoolsStoredObjectsPerStudyAndSeries() throws Exception {
		JSONObject cfg = config();
		// With runSeconds 0 the objects are expected to stay as spool records with status SPOOL.
		cfg.put("runSeconds", 0);
		run(cfg, "ct1.dcm", "ct2.dcm", "mr1.dcm");
		File[] spooled = new File(tmp.getRoot(), "spool/kos").listFiles();
		// ct1 and ct2 share one series and mr1 has another, so there is one record per study and
		// series, named by the study UID and then the series UID (the study UID plus .1 or .2).
		assertEquals(2, spooled.length);
		for (File f : spooled) {
			assertTrue(f.getName(), f.getName().matches("\\d+-NOEBIS-KOS1-" + Sty.replace(".", "\\.") + "-" + Sty.replace(".", "\\.") + "\\.[12]\\.jsn"));
			JSONObject info = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			assertEquals("P1001", info.getJSONObject("pat").getString("oriPid"));
			assertEquals("2.999.1.1", info.getJSONObject("pat").getString("oriDom"));
			assertEquals("SPOOL", info.getString("sta"));
			assertEquals("MODALITY", info.getJSONObject("dcm").getString("callingAET"));
			assertEquals("ARCHIVE", info.getJSONObject("dcm").getString("calledAET"));
			JSONObject sers = info.getJSONObject("dat").getJSONObject(Sty);
			assertEquals(1, sers.length());
			// The .1 series record holds two instances and the .2 record holds one.
			assertEquals(f.getName().contains(Sty + ".1.jsn") ? 2 : 1, sers.getJSONObject(sers.keys().next()).length());
		}
	}

	@Test
	public void registersThenReplacesTheStudysKos() throws Exception {
		JSONObject cfg = config();
		run(cfg, "ct1.dcm", "ct2.dcm");
		assertEquals(1, entries().length());
		JSONObject created = entries().getJSONObject(0);
		assertEquals("X5001^^^&2.999.1.2&ISO", created.getString("patientId"));
		assertEquals(Sty, created.getString("studyInstanceUid"));
		assertEquals("Thorax", created.getString("title"));
		assertEquals("18748-4", created.getJSONObject("classCode").getString("code"));
		assertEquals(new TreeSet<String>(List.of(Sty + ".1.1", Sty + ".1.2")), refs(created));
		assertEquals("KOS created", logs("success").get(0).getJSONObject("res").getString("act"));
		// The spool/kos folder is empty, so the record was consumed once the registration
		// succeeded.
		assertEquals(0, new File(tmp.getRoot(), "spool/kos").list().length);
		// the archive keeps the first objects; one more series comes
		File archive = new File(tmp.getRoot(), "archive");
		copy("ct1.dcm", "P1001", archive);
		copy("ct2.dcm", "P1001", archive);
		// With the AE folder on the archive copy, the second run finds ct1 and ct2 already stored
		// when mr1 arrives.
		ae(cfg).put("folder", archive.getPath());
		run(cfg, "mr1.dcm");
		JSONArray entries = entries();
		assertEquals(2, entries.length());
		// A replacement is added as a second entry: the first becomes Deprecated, and the new one
		// names it in "replaces" and references all three instances.
		assertEquals("Deprecated", entries.getJSONObject(0).getString("status"));
		assertEquals("Approved", entries.getJSONObject(1).getString("status"));
		assertEquals(created.getString("id"), entries.getJSONObject(1).getString("replaces"));
		assertEquals(3, refs(entries.getJSONObject(1)).size());
		// the trace of each registration went to the transaction log with its action
		List<String> acts = new ArrayList<String>();
		JSONArray metas = ElasticReader.readMetaData(new File(tmp.getRoot(), "tlog/archive"));
		for (int i = 0; i < metas.length(); i++)
			if (metas.getJSONObject(i).optString("ACT").equals("KOS1"))
				acts.add(metas.getJSONObject(i).getString("ACTI"));
		assertEquals(List.of("KOS created", "KOS updated"), acts);
	}

	@Test
	public void unknownPatientEndsAsThePixFailureBehaviourSays() throws Exception {
		// P9999 is a patient the sample is not set up to resolve; the same file is run once for
		// each behaviour.
		String file = copy("ct1.dcm", "P9999", tmp.newFolder("unknown"));
		for (String behaviour : List.of("Reject", "Accept", "Ignore")) {
			JSONObject cfg = config();
			cfg.put("runSeconds", 2);
			kos(cfg).put("pixFailureBehaviour", behaviour);
			run(cfg, file);
		}
		// None of the three behaviours registers anything; one run ends as an ERROR log in
		// critical and two in success.
		assertEquals(0, new File(tmp.getRoot(), "xds").list().length);
		assertEquals("ERROR", logs("critical").get(0).getString("sta"));
		List<String> stas = new ArrayList<String>();
		for (JSONObject log : logs("success"))
			stas.add(log.getString("sta"));
		// The statuses are sorted, so the check does not depend on which behaviour produced NOTICE
		// and which produced SUCCESS.
		stas.sort(null);
		assertEquals(List.of("NOTICE", "SUCCESS"), stas);
	}

	@Test
	public void failedRegistrationIsRetriedUntilTheCauseIsGone() throws Exception {
		JSONObject cfg = config();
		// With no folders created up front, xds is missing and the registration fails with a
		// reason naming it; a one-hour grace time keeps it from being retried during this run.
		cfg.put("mkdirs", new JSONArray());
		JSONObject spoolDE = cfg.getJSONArray("deviceExtensions").getJSONObject(0);
		spoolDE.put("autoRetryGraceTime", new JSONArray().put("PT1H"));
		run(cfg, "ct1.dcm");
		List<JSONObject> failed = logs("retry1");
		assertEquals(1, failed.size());
		assertEquals("FAILED", failed.get(0).getString("sta"));
		assertTrue(failed.get(0).getString("rea").contains("xds"));
		// the XDS folder is there now: the auto retry stage registers the study the archive holds
		new File(tmp.getRoot(), "xds").mkdirs();
		// copy returns the file path, so getParent gives the new archive folder.
		ae(cfg).put("folder", new File(copy("ct1.dcm", "P1001", tmp.newFolder("archive"))).getParent());
		spoolDE.put("autoRetryGraceTime", new JSONArray().put("PT0S"));
		// the handler learns the rule on the first tick's schedule, after that tick's retries
		cfg.put("runSeconds", 5);
		// No files are passed, so only the retry work of the earlier failure is left to do.
		run(cfg);
		// retry1 is now empty and a success log says "KOS created", so the failed task was run
		// again and registered.
		assertEquals(0, logs("retry1").size());
		assertEquals("KOS created", logs("success").get(0).getJSONObject("res").getString("act"));
		assertEquals(1, entries().length());
	}

	@Test
	public void cacheSyncMovesMissingAndRemovesSurplusBeforeRegistration() throws Exception {
		// pacs holds the three objects the peer AE reports; cache holds only one extra instance,
		// whose UID the peer does not know.
		File pacs = tmp.newFolder("pacs"), cache = tmp.newFolder("cache");
		for (String f : List.of("ct1.dcm", "ct2.dcm", "mr1.dcm"))
			copy(f, "P1001", pacs);
		// an instance the PACS does not know
		Attributes extra;
		try (DicomInputStream in = new DicomInputStream(new File(Dcm + "ct2.dcm"))) {
			extra = in.readDataset();
		}
		extra.setString(Tag.SOPInstanceUID, VR.UI, Sty + ".1.9");
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(new File(cache, "ct9.dcm")), UID.ExplicitVRLittleEndian)) {
			out.writeDataset(Attributes.createFileMetaInformation(Sty + ".1.9", extra.getString(Tag.SOPClassUID), UID.ExplicitVRLittleEndian), extra);
		}
		JSONObject cfg = config();
		cfg.put("callingAET", "PACS");
		cfg.put("peers", new JSONArray().put(new JSONObject().put("device", "pacs").put("aet", "PACS").put("folder", pacs.getPath())));
		ae(cfg).put("folder", cache.getPath());
		// The objects arrive from the PACS peer, with cache sync switched on and moves sent to
		// ARCHIVE.
		kos(cfg).put("kosDoCacheSync", true).put("kosDoCacheSyncMoveAET", "ARCHIVE");
		run(cfg, "ct1.dcm");
		JSONArray entries = entries();
		assertEquals(1, entries.length());
		// After the sync, the KOS references exactly the peer's three instances: ct2 and mr1 were
		// brought in, and the .1.9 instance is left out.
		assertEquals(new TreeSet<String>(List.of(Sty + ".1.1", Sty + ".1.2", Sty + ".2.1")), refs(entries.getJSONObject(0)));
		// every task of the study, the rejection note's among them, ends as a success log
		for (JSONObject log : logs(""))
			assertEquals("SUCCESS", log.getString("sta"));
	}

	@Test
	public void reassignedStudyHasItsOldKosDeleted() throws Exception {
		// registered first under the patient the study had
		File old = tmp.newFolder("old");
		JSONObject cfg = config();
		// Both files are stored under P1002 in old, which gives the first entry with X5002.
		run(cfg, copy("ct1.dcm", "P1002", old), copy("ct2.dcm", "P1002", old));
		assertEquals("X5002^^^&2.999.1.2&ISO", entries().getJSONObject(0).getString("patientId"));
		// the PACS has the study under P1001 now, the cache still under P1002
		File pacs = tmp.newFolder("pacs");
		copy("ct1.dcm", "P1001", pacs);
		copy("ct2.dcm", "P1001", pacs);
		cfg.put("callingAET", "PACS");
		cfg.put("runSeconds", 4);
		cfg.put("peers", new JSONArray().put(new JSONObject().put("device", "pacs").put("aet", "PACS").put("folder", pacs.getPath())));
		ae(cfg).put("folder", old.getPath());
		// Reassignment is on, and cache sync runs against a peer that now holds the study under
		// P1001, while old still has the P1002 copies.
		kos(cfg).put("kosDoCacheSync", true).put("kosDoCacheSyncMoveAET", "ARCHIVE").put("kosStudyPatReassignment", true);
		run(cfg, pacs.getPath() + "/ct1.dcm");
		JSONArray entries = entries();
		assertEquals(1, entries.length());
		// Only one entry is left, and it is under X5001; the P1002 entry is no longer in the
		// registry.
		assertEquals("X5001^^^&2.999.1.2&ISO", entries.getJSONObject(0).getString("patientId"));
	}
}
