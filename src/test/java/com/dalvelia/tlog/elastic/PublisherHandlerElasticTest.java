/*
 * Tests TLog's elastic publisher. publish runs main, which registers the elastic constructor for
 * service ARC, applies a config with a one-minute keep and publishes one record. It then closes
 * the registry and checks that an old segment folder was removed. readBack and
 * recordLandsInDayFolder read that day's folder through ElasticReader, TestDummy and the file
 * system. readSkipsDeletedRecords reads a hand-made Lucene index, and
 * programEndsWithoutCloseAndKeepsItsRecord runs main in a child JVM to see that it exits without a
 * close.
 */
package com.dalvelia.tlog.elastic;

import static org.junit.Assert.*;

import com.dalvelia.tlog.BlobString;
import com.dalvelia.tlog.PublisherCfg;
import com.dalvelia.tlog.PublisherRegistry;
import com.dalvelia.tlog.TLog;
import com.dalvelia.tlog.elastic.dummy.TestDummy;
import com.dalvelia.tlog.elastic.utils.ElasticReader;
import com.dalvelia.tlog.level.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublisherHandlerElasticTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * base is the ARC service folder under the root; day is today's segment folder, named
	 * yy.MM.dd_00.00-00.00.
	 */
	static File base, day;
	/**
	 * Shared by the record's timestamps in main and the time filter in readBack.
	 */
	static long now = System.currentTimeMillis();

	@BeforeClass
	public static void publish() throws Exception {
		base = new File(tmp.getRoot(), "ARC");
		// This segment is far older than the one-minute keep, so it must be gone after publishing.
		File expired = new File(base, "20.01.01_00.00-00.00");
		expired.mkdirs();
		day = new File(base, new SimpleDateFormat("yy.MM.dd").format(new Date())+"_00.00-00.00");
		main(tmp.getRoot().getPath());
		// main leaves the registry open, so it is closed here before the expired folder is
		// checked.
		PublisherRegistry.getInstance().close();
		assertFalse(expired.exists());
	}

	/** Publishes one record to the elastic publisher at the given folder, and does not close. */
	public static void main(String... url) throws Exception {
		PublisherRegistry reg = PublisherRegistry.getInstance();
		reg.setConstrs(Collections.singletonMap("elastic", new PublisherHandlerElasticConstr()));
		reg.setServiceName("ARC");
		// kept one minute: the old segment goes, today's stays
		JSONObject cfg = new JSONObject().put("type", "elastic").put("url", url[0]).put("keep", 60000);
		reg.applyConfig(new PublisherCfg(new JSONArray().put(cfg), 10));
		// lvl is read back as LV and sty as STYUID.
		JSONObject meta = new JSONObject().put("id", 7).put("cre", now).put("beg", now).put("end", now+5).put("cat", "ARC").put("lvl", 4).put("sty", "1.2.3");
		TLog.getInstance().publish(meta, List.of(new BlobString("stored 1 object", "Note", Level.WARN)));
	}

	@Test
	public void readSkipsDeletedRecords() throws Exception {
		File day = new File(tmp.newFolder(), "day");
		// A Lucene 4.3 index named metadata.stl inside a day folder, with two documents of which
		// the first is deleted before the writer closes.
		try (Directory dir = new NIOFSDirectory(new File(day, "metadata.stl"));
				IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_43, new StandardAnalyzer(Version.LUCENE_43)))) {
			for (String id : new String[] { "1", "2" }) {
				Document doc = new Document();
				doc.add(new StringField("ID", id, Field.Store.YES));
				w.addDocument(doc);
			}
			w.deleteDocuments(new Term("ID", "1"));
		}
		// The parent folder is passed, as with base, and the deleted document must not be
		// returned.
		JSONArray metas = ElasticReader.readMetaData(day.getParentFile());
		assertEquals(1, metas.length());
		assertEquals("2", metas.getJSONObject(0).getString("ID"));
	}

	@Test
	public void programEndsWithoutCloseAndKeepsItsRecord() throws Exception {
		File root = tmp.newFolder();
		// A child JVM on the same class path runs main with its own root, sharing this process's
		// console.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
			PublisherHandlerElasticTest.class.getName(), root.getPath()).inheritIO().start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// The child is killed whether or not it ended, so a hang fails the test instead of leaving
		// a process behind.
		p.destroyForcibly();
		assertTrue("the process ends when main returns", ended);
		// The record is readable although main never closed the registry.
		assertEquals(1, ElasticReader.readMetaData(new File(root, "ARC")).length());
	}

	@Test
	public void recordLandsInDayFolder() {
		assertTrue(new File(day, "metadata.stl").list().length > 0);
		// The blob's content lands in a non-empty .data file under buffer.
		assertTrue(new File(day, "buffer").listFiles((d, n) -> n.endsWith(".data"))[0].length() > 0);
	}

	@Test
	public void readBack() throws Exception {
		JSONArray metas = ElasticReader.readMetaData(base);
		assertEquals(1, metas.length());
		JSONObject m = metas.getJSONObject(0);
		assertEquals("DICOM Archive", m.getString("DEV"));
		assertEquals(4, m.getLong("LV"));
		assertEquals("1.2.3", m.getString("STYUID"));
		// BREF's last fields, joined by |*|, are 4, LongText, String and the blob name Note.
		assertTrue(m.getString("BREF").endsWith("|*|4|*|LongText|*|String|*|Note"));
		// With a time one minute after the record, nothing is returned.
		assertEquals(0, ElasticReader.readMetaData(base, now+60000).length());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// readSTLDB prints to System.out, so output is captured and the stream restored in
		// finally.
		System.setOut(new PrintStream(buf));
		try {
			new TestDummy().readSTLDB(day.getPath());
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("Note 4 (LongText,String)") && buf.toString().contains("stored 1 object"));
	}
}
