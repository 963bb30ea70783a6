package com.dalvelia.arc.handler.utils;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.common.DcmStatusMapper;
import com.dalvelia.arc.handler.common.SpoolStatus;

import java.io.File;
import java.nio.file.Files;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvReaderUsesItsCharset() throws Exception {
		File f = tmp.newFile("codes.csv");
		Files.write(f.toPath(), "code;name;\nA1;Schädel|Hals\n".getBytes("ISO-8859-1"));
		SimpleCSVReader csv = new SimpleCSVReader(f, ";", "ISO-8859-1");
		assertArrayEquals(new String[] { "code", "name", "" }, csv.parseLine());
		String[][] rest = csv.parseAllLines();
		assertEquals(1, rest.length);
		assertEquals("Schädel|Hals", rest[0][1]);
		assertArrayEquals(new String[] { "A1", "Schädel", "Hals" }, new SimpleCSVReader(f, "[;|]", "ISO-8859-1").parseAllLines()[1]);
	}

	@Test
	public void charValidatorBlanksInvalidCharacters() {
		assertEquals("a b c ", CharValidator.validate("a\tb\nc\uFFFD"));
		assertArrayEquals(new String[] { "x y", null, "" }, CharValidator.validate(new String[] { "x\u0000y", null, "" }));
		assertNull(CharValidator.validate((String) null));
	}

	@Test
	public void associationRequestCopy() {
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET("ARCHIVE");
		rq.setCallingAET("MODALITY");
		rq.setMaxPDULength(16384);
		rq.addPresentationContext(new PresentationContext(1, UID.KeyObjectSelectionDocumentStorage, UID.ImplicitVRLittleEndian));
		AAssociateRQ copy = AssociationUtils.copyOf(rq);
		assertNotSame(rq, copy);
		assertEquals("ARCHIVE", copy.getCalledAET());
		assertEquals("MODALITY", copy.getCallingAET());
		assertEquals(16384, copy.getMaxPDULength());
		assertTrue(copy.containsPresentationContextFor(UID.KeyObjectSelectionDocumentStorage));
	}

	@Test
	public void dicomStatusToSpoolStatus() {
		assertEquals(SpoolStatus.Success, DcmStatusMapper.toSpoolStatus(0));
		assertEquals(SpoolStatus.Severe, DcmStatusMapper.toSpoolStatus(0xA801));
		assertEquals(SpoolStatus.Failed, DcmStatusMapper.toSpoolStatus(0xA700));
		assertEquals(SpoolStatus.Warning, DcmStatusMapper.toSpoolStatus(0xB000));
		assertEquals(SpoolStatus.Failed, DcmStatusMapper.toSpoolStatus(0xC001));
		assertEquals(SpoolStatus.Spool, DcmStatusMapper.toSpoolStatus(0xFF00));
		assertEquals(SpoolStatus.Error, DcmStatusMapper.toSpoolStatus(-1));
		assertEquals(SpoolStatus.Error, DcmStatusMapper.toSpoolStatus(0x0107));
	}
}
