/*
 * Runs the archive host end to end on JSON configurations written to a temporary folder, with a
 * recording handler registered in ArcHandlerRegistry under REC. run writes the configuration,
 * captures log4j output and stderr, registers the recorder, runs the host and unregisters it; the
 * tests then check the recorded calls, the log text and, in the first test, the transaction log
 * written below the temp folder. Both tests share the static call list and the temp folder.
 */
package com.dalvelia.arc.handler;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.monitor.DicomTraceLogAppender;
import com.dalvelia.tlog.elastic.utils.ElasticReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.enterprise.inject.spi.CDI;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.daldelor.arc.ArchiveHost;
import org.daldelor.arc.event.ArchiveServiceEvent;
import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The archive's jobs through the host example: association events, transaction log, scheduler. */
public class ArchiveHostTest {
	/**
	 * One folder serves the whole class, so files one test creates remain while the other runs.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled by the recorder from whatever thread the host calls it on and read by the tests after
	 * run returns; run clears it first.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by a test and cleared by the recorder's first schedule, so the reload fires once per
	 * run.
	 */
	static volatile boolean reload;

	/** Records the registry's calls under the name REC; with reload set, its next schedule reloads the archive service. */
	static class Recorder implements IArcHandler {
		public void handleOpen(Association as, IArcHandlerInfoSource rule) {
			calls.add("open " + as.getCalledAET());
		}

		public void handleClose(Association as, IArcHandlerInfoSource rule) {
			calls.add("close " + as.getCalledAET());
		}

		public void handleSchedule(IApplicationEntityCache aeCache, ApplicationEntity ae, IArcHandlerInfoSource info) {
			if (reload) {
				reload = false;
				// The reload shows up in the transaction log as the STOPPED, STARTED pair in the
				// middle of the expected actions.
				CDI.current().getBeanManager().fireEvent(new ArchiveServiceEvent(ArchiveServiceEvent.Type.RELOADED));
			}
			calls.add("schedule " + ae.getAETitle());
		}

		public void handleRetry(SpoolAEExtension spoolAEE, File[] retryFiles) {
			// Records the folder name, auto or retry in the second test, then deletes the files so
			// each folder appears once among the first calls.
			calls.add("retry " + retryFiles[0].getParentFile().getName());
			for (File f : retryFiles)
				f.delete();
		}
	}

	/** Runs the host on json (' for ", $T the temp folder) and the sample files; returns its log and error output. */
	static String run(String json, String... files) throws Exception {
		calls.clear();
		File cfg = tmp.newFile();
		Files.write(cfg.toPath(), json.replace('\'', '"').replace("$T", tmp.getRoot().getPath()).getBytes("UTF-8"));
		List<String> args = new ArrayList<>(List.of(cfg.getPath()));
		for (String f : files)
			args.add(f.contains("/") ? f : "stubs/sample/dicom/" + f);
		StringWriter log = new StringWriter();
		WriterAppender app = new WriterAppender(new SimpleLayout(), log);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// The appender and stderr are swapped in before the host runs so both land in the returned
		// text, and restored in finally even when the host throws.
		Logger.getRootLogger().addAppender(app);
		System.setErr(new PrintStream(err, true));
		// The recorder goes straight into the registry's handler map and is removed in finally, so
		// REC resolves only during run.
		ArcHandlerRegistry.getInstance().hans.put("REC", new Recorder());
		try {
			ArchiveHost.run(args.toArray(new String[0]));
		} finally {
			ArcHandlerRegistry.getInstance().hans.remove("REC");
			System.setErr(stderr);
			Logger.getRootLogger().removeAppender(app);
		}
		// No DicomTraceLogAppender may remain on the root logger after run; one left behind would
		// keep capturing later logging.
		assertFalse("transaction log still capturing", Collections.list(Logger.getRootLogger().getAllAppenders()).stream().anyMatch(a -> a instanceof DicomTraceLogAppender));
		return log + err.toString();
	}

	/**
	 * props is spliced right after the class entry, so it must start with a comma or be empty.
	 */
	static String ext(String cls, String props) {
		return "{'class': 'com.dalvelia.arc.handler.config." + cls + "'" + props + "}";
	}

	/**
	 * A one-second scheduler interval (ISO-8601 PT1S) lets schedules happen within the
	 * three-second runs; the trailing comma lets it precede the aes entry.
	 */
	static final String SPOOL_DEVICE = "'deviceExtensions': [" + ext("spool.SpoolDeviceExtension", ", 'schedulerInterval': 'PT1S', 'autoRetryDirectories': ['$T/auto']") + "],";

	@Test
	public void associationEventsAndTransactionLog() throws Exception {
		reload = true;
		// an object the archive refuses: no SOP Instance UID
		Attributes obj;
		try (DicomInputStream in = new DicomInputStream(new File("stubs/sample/dicom/ct2.dcm"))) {
			obj = in.readDataset();
		}
		// Without a SOP Instance UID the archive fails the store, which the transaction log
		// records as the error checked below.
		obj.remove(Tag.SOPInstanceUID);
		File bad = tmp.newFile("nouid.dcm");
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(bad), UID.ExplicitVRLittleEndian)) {
			// The file meta information still carries an instance UID, so the file can be read;
			// only the data set lacks one.
			out.writeDataset(Attributes.createFileMetaInformation("1.2.3", obj.getString(Tag.SOPClassUID), UID.ExplicitVRLittleEndian), obj);
		}
		// ARCHIVE names REC and NOSUCH; the transaction log device and its elastic publisher write
		// below $T/tlog.
		String out = run("{'device': 'archive', 'callingAET': 'MODALITY', 'runSeconds': 3, " + SPOOL_DEVICE
				+ "'aes': [{'aet': 'ARCHIVE', 'extensions': [" + ext("arc.ArcHandlerExtension", ", 'arcHandlers': ['REC', 'NOSUCH']") + "]}],"
				+ "'peers': [{'aet': 'MODALITY'}], 'devices': ['transactionlog-device'],"
				+ "'configurationExtensions': [{'class': 'com.dalvelia.arc.config.services.tlog.LdapTLogConfiguration', 'queueCapacity': 10,"
				+ "'publishers': [{'type': 'elastic', 'url': '$T/tlog', 'keep': 86400000}]}]}", "ct1.dcm", "mr1.dcm", bad.getPath());
		assertEquals(List.of("open ARCHIVE", "close ARCHIVE", "schedule ARCHIVE"), calls.subList(0, 3));
		// the unknown name: the registry's ConfigurationException on open and on close, the host goes on
		for (String step : new String[] { "handleAssociation", "onClose" })
			assertTrue(out, Pattern.compile("ConfigurationException: Unknown ArcHandler specified: NOSUCH\\s+at \\S+accessHandler.*\\s+at \\S+" + step).matcher(out).find());
		assertFalse(out, out.contains("NullPointerException"));

		// STARTED, the association with its stores (the failed one marked), STOPPED and STARTED on the reload, STOPPED
		JSONArray metas = ElasticReader.readMetaData(new File(tmp.getRoot(), "tlog/archive"));
		List<String> acts = new ArrayList<>();
		for (int i = 0; i < metas.length(); i++)
			acts.add(metas.getJSONObject(i).getString("ACTI"));
		assertEquals(List.of("STARTED", "C-STORE", "STOPPED", "STARTED", "STOPPED"), acts);
		JSONObject as = metas.getJSONObject(1);
		assertEquals("MODALITY", as.getString("clgAET"));
		assertEquals("ARCHIVE", as.getString("cldAET"));
		// BREF lists one reference per store; n occurrences of |Attributes split the text into n+1
		// parts, so 3 here means ct1, mr1 and the refused file.
		assertEquals(3, as.getJSONArray("BREF").toString().split("\\|Attributes").length - 1);
		assertEquals("Dimse Failed - C-STORE without SOP Instance UID", as.getString("ERRM"));
	}

	@Test
	public void schedulerRetriesWithoutTransactionLog() throws Exception {
		// One spool file per folder, made before the run so the scheduler finds both.
		for (String dir : new String[] { "retry", "auto" }) {
			new File(tmp.getRoot(), dir).mkdirs();
			new File(tmp.getRoot(), dir + "/1000-REC-R-1.2.3.jsn").createNewFile();
		}
		// No transaction log configuration is given, which the host must report and run on
		// without.
		String out = run("{'device': 'archive', 'calledAET': 'PLAIN', 'callingAET': 'MODALITY', 'runSeconds': 3, " + SPOOL_DEVICE
				+ "'aes': [{'aet': 'PLAIN'}, {'aet': 'ARCHIVE', 'extensions': [" + ext("spool.SpoolAEExtension", ", 'spoolRetryDirectory': '$T/retry'") + ", "
				+ ext("arc.ArcHandlerExtension", ", 'arcHandlers': ['REC']") + "]}, {'aet': 'OTHER', 'extensions': [" + ext("arc.ArcHandlerExtension", ", 'arcHandlers': ['REC']") + "]}],"
				+ "'peers': [{'aet': 'MODALITY'}]}", "ct1.dcm");
		assertTrue(out, out.contains("TransactionLog aborted: no config found."));
		assertFalse(out, out.contains("NullPointerException"));
		// the device's auto-retry folder, the AE's retry folder; schedules for the AEs with handlers
		assertEquals(List.of("retry auto", "retry retry", "schedule ARCHIVE", "schedule OTHER"), calls.subList(0, 4));
	}
}
