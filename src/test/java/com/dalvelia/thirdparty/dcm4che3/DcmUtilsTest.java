/*
 * Tests DcmUtils.transcode, which returns the data set as is or a copy in the target's character
 * set, and DcmUtils.isValidUID.
 */
package com.dalvelia.thirdparty.dcm4che3;

import static org.junit.Assert.*;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.Test;

public class DcmUtilsTest {

	/**
	 * Builds a data set holding only Specific Character Set.
	 */
	static Attributes charset(String cs) {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.SpecificCharacterSet, VR.CS, cs);
		return attrs;
	}

	@Test
	public void transcodeToOtherCharset() {
		// A Latin-1 source with non-ASCII text, a two-valued CS, a binary US and a sequence item
		// that has its own Latin-1 charset.
		Attributes src = charset(DcmConst.Latin1);
		src.setString(Tag.PatientName, VR.PN, "Müller^Jörg");
		src.setString(Tag.ModalitiesInStudy, VR.CS, "CT", "MR");
		src.setInt(Tag.Status, VR.US, 0xFF00);
		src.newSequence(Tag.ReferencedSeriesSequence, 1).add(charset(DcmConst.Latin1));
		src.getSequence(Tag.ReferencedSeriesSequence).get(0).setString(Tag.SeriesDescription, VR.LO, "Schädel");

		// The target is UTF-8, unlike the source, so a new data set is returned.
		Attributes trans = DcmUtils.transcode(src, charset(DcmConst.UTF8));

		assertNotSame(src, trans);
		assertArrayEquals(new String[] { DcmConst.UTF8 }, trans.getStrings(Tag.SpecificCharacterSet));
		assertEquals("Müller^Jörg", trans.getString(Tag.PatientName));
		assertArrayEquals(new String[] { "CT", "MR" }, trans.getStrings(Tag.ModalitiesInStudy));
		assertEquals(0xFF00, trans.getInt(Tag.Status, -1));
		Sequence items = trans.getSequence(Tag.ReferencedSeriesSequence);
		assertEquals("Schädel", items.get(0).getString(Tag.SeriesDescription));
		// items take the charset of their parent: the item's own is left out
		assertFalse(items.get(0).contains(Tag.SpecificCharacterSet));
		assertEquals(DcmConst.UTF8, items.get(0).getSpecificCharacterSet().toString());
		// The source keeps its Latin-1 charset, so it was not changed in place.
		assertEquals(DcmConst.Latin1, src.getString(Tag.SpecificCharacterSet));
	}

	@Test
	public void transcodeKeepsContainedCharset() {
		Attributes src = charset(DcmConst.Latin1);
		// A target without a charset, or with the same one, returns the source object itself.
		assertSame(src, DcmUtils.transcode(src, new Attributes()));
		assertSame(src, DcmUtils.transcode(src, charset(DcmConst.Latin1)));
	}

	@Test
	public void isValidUID() {
		assertTrue(DcmUtils.isValidUID("1.2"));
		assertTrue(DcmUtils.isValidUID("7"));
		// Rejected: null, empty, an empty component, a leading or trailing dot and a non-digit.
		for (String uid : new String[] { null, "", "1..2", "1.2.", ".1", "1.a" })
			assertFalse(uid, DcmUtils.isValidUID(uid));
	}
}
