/*
 * Tests the error levels of three blob kinds: an association by its presentation contexts, a DICOM
 * response by its Status and a log buffer by its text.
 */
package com.dalvelia.tlog;

import static org.junit.Assert.*;

import com.dalvelia.tlog.level.Level;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.PresentationContext;
import org.junit.Test;

public class BlobLevelTest {

	@Test
	public void levelsOfAssociationDicomAndLogBuffer() {
		AAssociateAC ac = new AAssociateAC();
		BlobAssociation as = new BlobAssociation(ac, "AC");
		// With no presentation contexts the level is INFO.
		assertEquals(Level.INFO, as.getErrorLevel());
		ac.addPresentationContext(new PresentationContext(1, PresentationContext.USER_REJECTION, UID.ImplicitVRLittleEndian));
		// One rejected context raises it to WARN; adding an accepted one lowers it to NOTICE, so
		// the level is read from the live AC on each call.
		assertEquals(Level.WARN, as.getErrorLevel());
		ac.addPresentationContext(new PresentationContext(3, PresentationContext.ACCEPTANCE, UID.ImplicitVRLittleEndian));
		assertEquals(Level.NOTICE, as.getErrorLevel());

		Attributes rsp = new Attributes();
		// Without a Status the level is UNKNOWN; 0xFF00 gives INFO and 0xA700 gives NOTICE.
		assertEquals(Level.UNKNOWN, new BlobDicom(rsp, "RSP").getErrorLevel());
		rsp.setInt(Tag.Status, VR.US, 0xFF00);
		assertEquals(Level.INFO, new BlobDicom(rsp, "RSP").getErrorLevel());
		rsp.setInt(Tag.Status, VR.US, 0xA700);
		assertEquals(Level.NOTICE, new BlobDicom(rsp, "RSP").getErrorLevel());

		// The highest level word in the text wins, ERROR over WARN; lowercase "warn" is not
		// matched and gives INFO.
		assertEquals(Level.ERROR, new BlobBuffer(new StringBuilder("WARN a\nERROR b"), "Log").getErrorLevel());
		assertEquals(Level.INFO, new BlobBuffer(new StringBuilder("warn"), "Log").getErrorLevel());
	}
}
