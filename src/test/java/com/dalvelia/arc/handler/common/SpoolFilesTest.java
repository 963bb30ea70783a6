/*
 * Covers the JSON spool files: writing a spool info and reading it back, merging several files
 * into one status, and placing a relative spool folder. info() builds the minimal document, a data
 * object plus a SPOOL status, with one instance appended under its study, series and instance
 * UIDs. Files written in one step are reread or merged in the next, so each test builds on the
 * files it created before.
 */
package com.dalvelia.arc.handler.common;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.config.JBossFileUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpoolFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static JSONObject info(String insUid) {
		JSONObject info = new JSONObject().put(SpoolInfo.Dat, new JSONObject()).put(SpoolInfo.Sta, SpoolStatus.Spool);
		SpoolInfo.append(info, "1.2.3", "1.2.3.1", insUid, "1.2.840.10008.5.1.4.1.1.2");
		return info;
	}

	@Test
	public void statusSurvivesWriteAndRead() throws Exception {
		File spool = tmp.newFile("spool.jsn");
		SpoolFiles.writeFile(spool, info("1.2.3.1.1"));
		assertEquals(SpoolStatus.Spool, SpoolStatus.fromString(SpoolFiles.readFile(spool).getString(SpoolInfo.Sta)));

		JSONObject failed = info("1.2.3.1.2");
		// setFailed records a status code, a comment and the failed instance UIDs, after which
		// isFailed reads true from the reread file.
		SpoolInfo.setFailed(failed, 0xA700, "Out of resources", new String[] { "1.2.3.1.2" });
		File fail = tmp.newFile("failed.jsn");
		SpoolFiles.writeFile(fail, failed);
		assertTrue(SpoolInfo.isFailed(SpoolFiles.readFile(fail)));

		// Merging a SPOOL file with a FAILED one yields FAILED, not critical, and both instances
		// sit under the same series, giving a length of 2.
		JSONObject merged = SpoolFiles.mergeInfos(Arrays.asList(spool, fail));
		assertEquals("FAILED", merged.getString(SpoolInfo.Sta));
		assertFalse(SpoolInfo.isCritical(merged));
		assertEquals(2, merged.getJSONObject(SpoolInfo.Dat).getJSONObject("1.2.3").getJSONObject("1.2.3.1").length());
	}

	@Test
	public void brokenFilesInMerge() throws Exception {
		File broken = tmp.newFile("broken.jsn");
		SpoolFiles.writeFile(broken, new JSONObject().put("x", 1));
		JSONObject merged = SpoolFiles.mergeInfos(Arrays.asList(broken));
		// A file with neither status nor data alone makes the merge critical, with error code
		// 0xC202 set.
		assertTrue("no status at all: the merge is an error", SpoolInfo.isCritical(merged));
		assertEquals(0xC202, merged.getInt(SpoolInfo.Ecd));

		File spool = tmp.newFile("spool.jsn");
		SpoolFiles.writeFile(spool, info("1.2.3.1.1"));
		// Placed next to a valid file, the broken one does not change the result, and the status
		// is SPOOL.
		assertEquals("SPOOL", SpoolFiles.mergeInfos(Arrays.asList(broken, spool)).getString(SpoolInfo.Sta));
	}

	@Test
	public void relativeSpoolFolderKeepsItsParent() throws Exception {
		// assureFile resolves a relative folder against user.dir and keeps both path parts, spool
		// and kos.
		assertEquals(new File(System.getProperty("user.dir"), "spool" + File.separator + "kos"), JBossFileUtils.assureFile("spool", "kos", false));
	}
}
