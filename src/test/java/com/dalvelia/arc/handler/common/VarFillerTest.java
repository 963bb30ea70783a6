/*
 * Exercises template filling through VarFiller and MultiMapsValueResolver against one KOS, one
 * study and two series. A plain ${dtag:...} token reads the KOS, while the Qry. prefix reads the
 * study or the series. ${func:...} calls a named function, and ${mmv:...} tokens are looked up in
 * nested maps in a second pass, after the DICOM tokens inside them have been filled. The boolean
 * arguments choose between one string per value and one packed multi-value, and whether an empty
 * result becomes null.
 */
package com.dalvelia.arc.handler.common;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Test;

public class VarFillerTest {

	/**
	 * Reads the arguments as consecutive tag, VR and value triples.
	 */
	static Attributes attrs(Object... tagVrValue) {
		Attributes a = new Attributes();
		for (int i = 0; i < tagVrValue.length; i += 3)
			a.setString((Integer) tagVrValue[i], (VR) tagVrValue[i + 1], (String) tagVrValue[i + 2]);
		return a;
	}

	final Attributes kos = attrs(Tag.StudyDescription, VR.LO, "KOS description");
	/**
	 * One test overwrites AdmissionID on sty. JUnit creates a new instance per test method, so
	 * every test starts from these values.
	 */
	final Attributes sty = attrs(Tag.StudyDescription, VR.LO, "Thorax", Tag.AdmissionID, VR.LO, "70524003174", Tag.StudyID, VR.SH, "00042");
	final List<Attributes> sers = Arrays.asList(
			attrs(Tag.Modality, VR.CS, "CT", Tag.Manufacturer, VR.LO, "ACME", Tag.ManufacturerModelName, VR.LO, "Scan 1", Tag.InstitutionName, VR.LO, "Clinic A"),
			attrs(Tag.Modality, VR.CS, "MR", Tag.PerformingPhysicianName, VR.PN, "Doe^Jane"));

	@Test
	public void tokensAndFunctions() throws Exception {
		assertArrayEquals(new String[] { "KOS description / Thorax" },
				VarFiller.fill("${dtag:StudyDescription} / ${dtag:Qry.StudyDescription}", kos, sty, sers));
		// With true each series value comes back on its own: CT, then MR.
		assertArrayEquals(new String[] { "CT", "MR" }, VarFiller.fill("${dtag:Qry.Modality}", kos, sty, sers, true));
		// With false the values are packed into one string joined by a backslash, which
		// isMultiValue recognises and parseMultiValue splits again.
		String[] packed = VarFiller.fill("${dtag:Qry.Modality}", kos, sty, sers, false);
		assertArrayEquals(new String[] { "CT\\MR" }, packed);
		assertTrue(VarFiller.isMultiValue(packed[0]));
		assertArrayEquals(new String[] { "CT", "MR" }, VarFiller.parseMultiValue(packed[0]));

		// For AdmissionID 70524003174 this function yields 52024003174.
		assertArrayEquals(new String[] { "52024003174" }, VarFiller.fill("${func:AdmissionIDLogic1}", kos, sty, null));
		sty.setString(Tag.AdmissionID, VR.LO, "43C2024000942");
		// For AdmissionID 43C2024000942 the second variant yields C2024000942.
		assertArrayEquals(new String[] { "C2024000942" }, VarFiller.fill("${func:AdmissionIDLogic2}", kos, sty, null));
		// One author per series: modality^manufacturer^model for the CT series, and ^ followed by
		// the performing physician for the MR series.
		assertArrayEquals(new String[] { "CT^ACME^Scan 1", "^Doe^Jane" }, VarFiller.fill("${func:ElgaXdsKosAuthor}", kos, sty, sers, true));
		// A series without InstitutionName contributes NoValue, so the list keeps one entry per
		// series.
		assertArrayEquals(new String[] { "Clinic A", "NoValue" }, VarFiller.fill("${func:AllInstitutionNames}", kos, sty, sers, true));
		// The pattern ^0+ in StudyID is replaced by the empty text after it, so 00042 becomes 42.
		assertArrayEquals(new String[] { "ID 42" }, VarFiller.fill("ID ${func:ValueChanger::StudyID::^0+::}", kos, sty, null));
	}

	@Test
	public void emptyAndUnresolved() throws Exception {
		// A tag that no attributes hold gives one empty string by default.
		assertArrayEquals(new String[] { "" }, VarFiller.fill("${dtag:Qry.AccessionNumber}", kos, sty, sers, true));
		// With the last flag set, the same empty result is returned as null.
		assertNull(VarFiller.fill("${dtag:Qry.AccessionNumber}", kos, sty, sers, false, true));
		assertNull(VarFiller.fill(null, kos, sty, sers));
		// This overload returns a single String and leaves xds tokens in place for a later pass.
		assertEquals("left: ${xds:title}", VarFiller.fill("left: ${xds:title}", kos, sty));
		try {
			// An unknown function name throws ConfigurationException.
			VarFiller.fill("${func:NoSuchFunction}", kos, sty);
			fail();
		} catch (ConfigurationException expected) {
		}
		try {
			// A token missing its closing brace throws ConfigurationException as well.
			VarFiller.fill("${dtag:Qry.StudyID", kos, sty);
			fail();
		} catch (ConfigurationException expected) {
		}
	}

	@Test
	public void nestedInMultiMapToken() throws Exception {
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("display", "Lung");
		Map<String, Map<String, Map<String, String>>> multiMaps = Collections.singletonMap("fucoCodes", Collections.singletonMap("00042", entry));
		// Inside one mmv token, alternatives are separated by | and each key path reads
		// map::key::field. The alternatives are tried in order until one of them hits.
		String tpl = "Hi ${mmv:fucoCodes::${dtag:Qry.StudyDescription}::display|fucoCodes::${dtag:Qry.StudyID}::display} ${mmv:fucoCodes::x::display}";

		// Only the dtag tokens nested in the mmv tokens are filled; the mmv tokens themselves stay
		// for the resolver.
		String filled = VarFiller.fill(tpl, kos, sty);
		assertEquals("Hi ${mmv:fucoCodes::Thorax::display|fucoCodes::00042::display} ${mmv:fucoCodes::x::display}", filled);
		// Thorax misses and 00042 hits, giving Lung. Key x matches nothing, so its token stays and
		// isResolved is false.
		String resolved = MultiMapsValueResolver.fill(filled, multiMaps, true);
		assertEquals("Hi Lung ${mmv:fucoCodes::x::display}", resolved);
		assertFalse(MultiMapsValueResolver.isResolved(resolved));
		// a token's end, past the variables nested in it; -1 when the token is never closed
		assertEquals(6, MultiMapsValueResolver.getIndexOfTokenEnd("a${b}c}"));
		assertEquals(-1, MultiMapsValueResolver.getIndexOfTokenEnd("a${b}"));
		try {
			// entry carries only display, so turning it into a code map fails because code and
			// schema are absent.
			MultiMapsValueResolver.getValuesFromMultiMapAsCodeMap(entry);
			fail("code and schema are mandatory");
		} catch (IllegalArgumentException expected) {
		}
	}
}
