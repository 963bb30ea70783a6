/*
 * Tests VaUIDUtils.createUID: random UIDs under DalveliaUidPrefix, and UIDs built from string
 * parts.
 */
package com.dalvelia.thirdparty.dcm4che3;

import static org.junit.Assert.*;

import org.junit.Test;

public class VaUIDUtilsTest {

	@Test
	public void createUID() {
		String uid = VaUIDUtils.createUID();
		assertTrue(uid, uid.startsWith(VaUIDUtils.DalveliaUidPrefix + "."));
		// 64 characters is the DICOM limit for a UID.
		assertTrue(uid, DcmUtils.isValidUID(uid) && uid.length() <= 64);
		// Two calls give different UIDs.
		assertNotEquals(uid, VaUIDUtils.createUID());
	}

	@Test
	public void createUIDFromString() {
		assertEquals(VaUIDUtils.DalveliaUidPrefix + ".5.177.9", VaUIDUtils.createUID("5", "A7", "9"));
		// All three parts null or blank give the prefix plus a single zero component.
		assertEquals(VaUIDUtils.DalveliaUidPrefix + ".0", VaUIDUtils.createUID(null, " ", null));
		// no leading zero in the component, but a zero alone stays
		assertEquals(VaUIDUtils.DalveliaUidPrefix + ".123.0", VaUIDUtils.createUID(null, "0123", "0"));
		assertEquals(VaUIDUtils.DalveliaUidPrefix + ".0", VaUIDUtils.createUID(null, "00", null));
		// A long input yields exactly 64 characters that still form a valid UID.
		String uid = VaUIDUtils.createUID(null, "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ", null);
		assertEquals(64, uid.length());
		assertTrue(uid, DcmUtils.isValidUID(uid));
	}
}
