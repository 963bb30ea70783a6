/*
 * Checks code meanings and context groups from the singleton factories, with every code keyed as
 * SCHEME^VALUE and an optional language for the meaning.
 */
package com.dalvelia.arc.handler.sr;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.sr.context.ContextGroup;
import com.dalvelia.arc.handler.sr.context.ContextGroupFactory;
import com.dalvelia.arc.handler.sr.meaning.MeaningFactory;

import org.junit.Test;

public class MeaningContextTest {

	@Test
	public void meaningsAndGroupsFromTheDataFiles() {
		MeaningFactory mf = MeaningFactory.getInstance();
		assertEquals("Manifest", mf.getMeaning("DCM^113030"));
		assertEquals("Aus Qualitätsgründen abgelehnt", mf.getMeaning("DE", "DCM^113001"));
		assertEquals("Language", mf.getMeaningAbbr("DCM^121049"));
		assertEquals("Force Delete Instances", mf.getMeaningAbbr("99DALDELOR^FORCE_DELETE"));
		// An unknown code yields UNKNOWN: followed by the key, and a key without ^ yields Wrong
		// key: followed by the key.
		assertEquals("UNKNOWN: DCM^1", mf.getMeaning("DCM^1"));
		assertEquals("Wrong key: DCM113030", mf.getMeaning("DCM113030"));
		// getCoding on an unusable key returns a coding with schema ERR instead of null.
		assertEquals("ERR", mf.getCoding("x").schema);
		// With a language, toString shows (scheme^value) -> meaning in that language.
		assertEquals("(ISO639_2^eng) -> Englisch", mf.getCoding("DE", "ISO639_2^eng").toString());

		// Group 7010 holds both codes above but not DCM 121006, its codes() iterator starts at
		// DCM^113001, and an unknown group id gives null.
		ContextGroup titles = ContextGroupFactory.getInstance().getGroup("7010");
		assertTrue(titles.contains("DCM", "113030"));
		assertTrue(titles.contains("DCM", "113001"));
		assertFalse(titles.contains("DCM", "121006"));
		assertEquals("DCM^113001", titles.codes().next());
		assertNull(ContextGroupFactory.getInstance().getGroup("1"));
	}
}
