/*
 * Tests the Portal's PIX query, XDS query and XDS download against IHE actors that read local
 * folders. setUp writes a patients.json holding four ids of one patient, a registry.json with
 * three entries and two document files. It then writes an ADMIN.xml that points the PIX manager,
 * XDS registry and XDS repository at those folders, and sets the config directory property so
 * Portal.getInstance reads it. All tests share this class-level folder; configErrorIsKept switches
 * the property to a bad folder and restores it in finally.
 */
package com.dalvelia.ihe.service.portal;

import static org.junit.Assert.*;

import com.dalvelia.config.ConfigAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Portal over the IHE stand-in: the ADMIN configuration points its actors at folders of this test. */
public class PortalTest {

	/**
	 * Created once before setUp and deleted after the last test, so every test sees the same
	 * files.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Xds is the XDS affinity domain and Rep the repository unique id; registry entries and
	 * download requests must name Rep to be served.
	 */
	static final String Xds = "2.999.1.2", Rep = "2.999.2.1";

	@BeforeClass
	public static void setUp() throws Exception {
		File pix = tmp.newFolder("pix"), xds = tmp.newFolder("xds");
		write(new File(pix, "patients.json"), "{'patients': [{'ids': [" + id("P1", "2.999.1.1", "PACS", "PACS") + ","
				+ id("X1", Xds, "XDS", "HOSP") + "," + id("X1b", Xds, "XDS", "OTHER") + "," + id("Q1", "2.999.1.3", "LAB", "LAB") + "]}]}");
		// Entry 1 is a complete approved xml for X1; entry 2 is a deprecated pdf for X1 with a
		// full status URN and no submissionTime; entry 3 belongs to X2 and has no file.
		write(new File(xds, "registry.json"), "{'repositoryUniqueId': '" + Rep + "', 'entries': ["
				+ "{'id': 'urn:uuid:1', 'version': '1', 'status': 'Approved', 'uniqueId': '2.999.3.1', 'repositoryUniqueId': '" + Rep + "',"
				+ " 'patientId': 'X1^^^&" + Xds + "&ISO', 'title': 'Report', 'description': 'CT', 'mimeType': 'text/xml', 'languageCode': 'en',"
				+ " 'creationTime': '20240102093000', 'submissionTime': '20240102100000', 'file': 'a.xml',"
				+ " 'formatCode': {'scheme': 'S', 'code': 'C', 'name': 'N'}, 'referenceIdList': ['2.999.4.1^^^^urn:ihe:iti:xds:2016:studyInstanceUID']},"
				+ "{'id': 'urn:uuid:2', 'status': 'urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated', 'uniqueId': '2.999.3.2', 'repositoryUniqueId': '" + Rep + "',"
				+ " 'patientId': 'X1^^^&" + Xds + "&ISO', 'mimeType': 'application/pdf', 'creationTime': '20230101', 'file': 'b.pdf'},"
				+ "{'id': 'urn:uuid:3', 'status': 'Approved', 'uniqueId': '2.999.3.3', 'patientId': 'X2^^^&" + Xds + "&ISO', 'creationTime': '2023'}]}");
		write(new File(xds, "a.xml"), "<report/>");
		write(new File(xds, "b.pdf"), "%PDF-1.4");
		// Closes each actor element with empty ksloc and kspwd attributes; configErrorIsKept shows
		// that leaving out ksloc makes the config invalid.
		String srv = " ksloc='' kspwd=''/>";
		// The registry url is given as a file: URI while the PIX manager and repository get plain
		// paths, so both forms are exercised.
		write(new File(tmp.getRoot(), "ADMIN.xml"), "<config><ihe xds.domain='" + Xds + "'><pix.manager url='" + pix + "'" + srv
				+ "<xds.registry url='" + xds.toURI() + "'" + srv + "<xds.repository url='" + xds + "'" + srv + "</ihe></config>");
		// Set last, after every file exists, because the portal reads its config from this
		// directory.
		System.setProperty(ConfigAccess.DirProperty, tmp.getRoot().getPath());
	}

	static String id(String id, String domain, String name, String authority) {
		return "{'id': '" + id + "', 'domain': '" + domain + "', 'domainName': '" + name + "', 'authority': '" + authority + "'}";
	}

	static void write(File f, String s) throws Exception {
		// Single quotes become double quotes so JSON and XML can be written inline; values must
		// therefore contain no quotes of their own.
		Files.write(f.toPath(), s.replace('\'', '"').getBytes("UTF-8"));
	}

	@Test
	public void pixQuery() {
		// the XDS domain joins the caller's domains; the names are trimmed and made unique
		JSONObject ret = Portal.getInstance().pixQuery("P1", "2.999.1.1", true, "2.999.1.3", " HOSP;LAB;;HOSP");
		assertTrue(ret.toString(), ret.getBoolean("ok"));
		JSONArray res = ret.getJSONArray("results");
		// Of the four ids, P1 lies outside both requested domains and X1b's authority OTHER is not
		// in HOSP or LAB, which leaves X1 and then Q1.
		assertEquals(2, res.length());
		JSONObject x1 = res.getJSONObject(0), q1 = res.getJSONObject(1);
		assertEquals("X1", x1.getString("id"));
		assertEquals("HOSP", x1.getString("assigner"));
		assertTrue(x1.getBoolean("isXds"));
		assertEquals(Xds, x1.getJSONObject("domain").getString("id"));
		assertEquals("XDS", x1.getJSONObject("domain").getString("name"));
		assertEquals("Q1", q1.getString("id"));
		assertFalse(q1.getBoolean("isXds"));
		assertTrue(ret.getString("soapReq").contains("<ReturnDomain>" + Xds + "</ReturnDomain>"));
		// X1b appears in the raw response, so the PIX answer carries all ids and the authority
		// names only narrow the results.
		assertTrue(ret.getString("soapRsp").contains("X1b"));

		// With no XDS domain and no domain or name filter, all four ids come back, P1 included.
		ret = Portal.getInstance().pixQuery("P1", "2.999.1.1", false, null, null);
		assertEquals(4, ret.getJSONArray("results").length());
	}

	@Test
	public void pixQueryUnknownId() {
		// P9 is not in patients.json: ok is false, the error names the id, the SOAP exchange is
		// still returned with a Failure response, and there are no results.
		JSONObject ret = Portal.getInstance().pixQuery("P9", "2.999.1.1", false, null, null);
		assertFalse(ret.getBoolean("ok"));
		assertTrue(ret.getString("error"), ret.getString("error").contains("P9"));
		assertTrue(ret.has("soapReq") && ret.getString("soapRsp").contains("Failure"));
		assertFalse(ret.has("results"));
	}

	@Test
	public void xdsQuery() throws Exception {
		// X1 matches entries 1 and 2; entry 3 belongs to X2.
		JSONObject ret = Portal.getInstance().xdsQuery("X1", Xds);
		assertTrue(ret.toString(), ret.getBoolean("ok"));
		JSONArray res = ret.getJSONArray("results");
		assertEquals(2, res.length());
		JSONObject a = res.getJSONObject(0), b = res.getJSONObject(1);
		// Registry times are read as UTC and shown in the JVM's zone, so the expected texts are
		// computed the same way rather than fixed.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss"), local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("2.999.3.1", a.getString("docUid"));
		assertEquals(Rep, a.getString("repUid"));
		// The type comes from the mime type: text/xml gives xml, application/pdf gives pdf.
		assertEquals("xml", a.getString("type"));
		assertEquals("Report", a.getString("title"));
		assertEquals("CT", a.getString("description"));
		assertEquals(local.format(utc.parse("20240102093000")), a.getString("creation"));
		assertEquals(local.format(utc.parse("20240102100000")), a.getString("submission"));
		assertEquals("1", a.getString("version"));
		assertEquals("text/xml", a.getString("mimetype"));
		assertEquals("S", a.getString("fmtScheme"));
		assertEquals("C", a.getString("fmtCode"));
		assertEquals("N", a.getString("fmtName"));
		assertEquals("en", a.getString("lang"));
		// Taken from the referenceIdList value whose scheme is studyInstanceUID, up to the ^^^^
		// separator.
		assertEquals("2.999.4.1", a.getString("styInstUid"));
		assertEquals("Approved", a.getString("status"));
		assertTrue(a.getString("soap").startsWith("<ExtrinsicObject>"));
		// The full status URN is cut to its last part.
		assertEquals("Deprecated", b.getString("status"));
		assertEquals("pdf", b.getString("type"));
		// Without a submissionTime the key is left out, not set to empty.
		assertFalse(b.has("submission"));
		assertTrue(ret.getString("soapRsp").contains("AdhocQueryResponse"));
		// An unknown patient gives an empty list here, whereas pixQuery reports an error.
		assertEquals(0, Portal.getInstance().xdsQuery("X9", Xds).getJSONArray("results").length());
	}

	@Test
	public void xdsDownload() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The duplicate uid is served twice; entry names are a three-digit index in request order,
		// the uid and an extension taken from the mime type.
		Portal.getInstance().xdsDownload(new String[] { "2.999.3.2", "2.999.3.1", "2.999.3.2" }, new String[] { Rep, Rep, Rep }, out);
		ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
		String[][] expected = { { "000 2.999.3.2.pdf", "%PDF-1.4" }, { "001 2.999.3.1.xml", "<report/>" }, { "002 2.999.3.2.pdf", "%PDF-1.4" } };
		for (String[] e : expected) {
			ZipEntry entry = zin.getNextEntry();
			assertEquals(e[0], entry.getName());
			assertEquals(e[1], new String(zin.readAllBytes(), "UTF-8"));
		}
		assertNull(zin.getNextEntry());
	}

	@Test
	public void configErrorIsKept() throws Exception {
		// This ADMIN.xml lacks ksloc on pix.manager.
		File dir = tmp.newFolder("bad");
		write(new File(dir, "ADMIN.xml"), "<config><ihe xds.domain='x'><pix.manager url='u' kspwd=''/></ihe></config>");
		String old = System.getProperty(ConfigAccess.DirProperty);
		System.setProperty(ConfigAccess.DirProperty, dir.getPath());
		try {
			PortalCfg cfg = new PortalCfg();
			Exception first = null;
			try {
				cfg.init();
			} catch (Exception e) {
				first = e;
			}
			assertEquals("IHE Portal config invalid: Config value 'ksloc' not found in 'pix.manager'", first.getMessage());
			// The property is restored before the second init, yet the same exception object comes
			// back, so PortalCfg keeps its first failure instead of reading again.
			System.setProperty(ConfigAccess.DirProperty, old);
			try {
				cfg.init();
				fail();
			} catch (Exception e) {
				assertSame(first, e);
			}
		} finally {
			System.setProperty(ConfigAccess.DirProperty, old);
		}
	}

	/**
	 * Asking for a document from a repository id other than Rep throws.
	 */
	@Test(expected = Exception.class)
	public void xdsDownloadOfAnotherRepositoryFails() throws Exception {
		Portal.getInstance().xdsDownload(new String[] { "2.999.3.1" }, new String[] { "2.999.2.9" }, new ByteArrayOutputStream());
	}
}
