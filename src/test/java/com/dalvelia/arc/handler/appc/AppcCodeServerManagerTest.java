/*
 * Checks AppcCodeServerManager against a code server read from a folder holding appc.csv. It also
 * checks how XDSListComposer turns the looked-up codes into a single APPC event code. The first
 * test queries codes by value and merges a second query into the first result. It then builds a
 * study with a procedure code and a series carrying CT, L and CHEST, and checks the composed code
 * and name. The error test shows that a server without codes either throws or returns an empty
 * result with the error attached, depending on the constructor used.
 */
package com.dalvelia.arc.handler.appc;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.appc.AppcCodeServerManager.AppcCodeServerResult;
import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.codeserver.appc.AppcCodeQueryServerCfg;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppcCodeServerManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the server config from a map: url points at the local folder, and cacheValidityInMs
	 * is passed through as given, -1 in every use here.
	 */
	AppcCodeQueryServerCfg cfg(File folder, String validity) {
		HashMap<String, String> cfg = new HashMap<String, String>();
		cfg.put("url", folder.getPath());
		cfg.put("cacheValidityInMs", validity);
		return new AppcCodeQueryServerCfg(cfg);
	}

	@Test
	public void appcCodesFromTheCodeServer() throws Exception {
		File folder = tmp.newFolder("appc");
		// Each row reads axis;value;code;meaning;, so for example laterality L maps to code 1 with
		// meaning links.
		Files.write(new File(folder, "appc.csv").toPath(), ("modality;CT;1;CT;\nlaterality;L;1;links;\nprocedure;P-CHEST;3;Thorax pa;\n"
				+ "anatomy;CHEST;5;Thorax;\nmodality;MR;2;MR;\n").getBytes("UTF-8"));
		AppcCodeServerManager manager = new AppcCodeServerManager(cfg(folder, "-1"), false, true);

		// NOPE has no row, yet the query reports no error. Found codes land in per-axis maps such
		// as appcModalities and appcLateralities, keyed by the queried value.
		AppcCodeServerResult res = manager.getAppcCodeMaps(new String[] { "CT", "L", "NOPE" });
		assertNull(res.getError());
		IHECode ct = res.getResult().get("appcModalities").get("CT");
		// The schema is not a column of the CSV row; it comes back as the fixed OID asserted here.
		assertEquals("urn:oid:1.2.40.0.34.5.38.1", ct.schema);
		assertEquals("1", ct.code);
		assertEquals("links", res.getResult().get("appcLateralities").get("L").meaning);
		// Passing the earlier result merges into it: MR joins CT in appcModalities, so the map
		// holds 2 entries.
		assertEquals("codes merge into the axis map", 2, manager.getAppcCodeMaps(new String[] { "MR" }, res.getResult()).getResult().get("appcModalities").size());

		Attributes sty = new Attributes();
		Attributes code = new Attributes();
		code.setString(Tag.CodeValue, VR.SH, "P-CHEST");
		sty.newSequence(Tag.ProcedureCodeSequence, 1).add(code);
		Attributes ser = new Attributes();
		ser.setString(Tag.Modality, VR.CS, "CT");
		ser.setString(0x00200060, VR.CS, "L");
		ser.setString(0x00180015, VR.CS, "CHEST");
		KosAEExtension rule = new KosAEExtension(null);
		// The rule only switches on the code-server lookup. The study's procedure code and the
		// series values are looked up through the manager wrapped in an AppcContainer.
		rule.setKosUseAppcCodeServer(true);
		XdsStoreDocument doc = new XdsStoreDocument();
		XDSListComposer.appendAPPCCodesFromCodeServer(doc, null, rule, new AppcContainer(manager), sty, null, Arrays.asList(ser));
		ReqSoapClassification appc = doc.getEventCodeList().get(0);
		assertEquals(XDSListComposer.AppcScheme, appc.getCodingScheme());
		// The code joins the axis codes with dots in the order modality, laterality, procedure,
		// anatomy: 1, 1, 3 and 5 give 1.1.3.5. The name joins their meanings with spaces.
		assertEquals("1.1.3.5", appc.getCode());
		assertEquals("CT links Thorax pa Thorax", appc.getCodeName());
		assertEquals(1, doc.getEventCodeList().size());
	}

	@Test
	public void codeServerErrors() throws Exception {
		File empty = tmp.newFolder("empty");
		try {
			// An empty folder has no appc.csv, so with the one-argument constructor the query
			// throws.
			new AppcCodeServerManager(cfg(empty, "-1")).getAppcCodeMaps(new String[] { "CT" });
			fail("a server without codes fails the query");
		} catch (Exception expected) {
		}
		// With these flags the same failure is kept in getError, and the result map stays empty
		// instead of throwing.
		AppcCodeServerResult res = new AppcCodeServerManager(cfg(empty, "-1"), true, false).getAppcCodeMaps(new String[] { "CT" });
		assertNotNull("ignored, but reported", res.getError());
		assertTrue(res.getResult().isEmpty());
	}
}
