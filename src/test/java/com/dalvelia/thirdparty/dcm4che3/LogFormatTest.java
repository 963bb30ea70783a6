/*
 * Tests LogFormat's texts for associations and application entities. associationText opens a real
 * dcm4che association on localhost between two AEs on separate devices and captures the acceptor's
 * side through the acceptor device's monitor. It then checks the info texts of both sides, the
 * debug text of an AE and which side logs its release at info level. aeDetail checks the
 * multi-line description of an AE.
 */
package com.dalvelia.thirdparty.dcm4che3;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationMonitor;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.StringUtils;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogFormatTest {

	/**
	 * Each AE gets its own device and one connection on localhost at the given port.
	 */
	static ApplicationEntity ae(String aet, String device, int port) {
		ApplicationEntity ae = new ApplicationEntity(aet);
		ae.addConnection(new Connection("localhost", port));
		new Device(device).addApplicationEntity(ae);
		return ae;
	}

	@Test
	public void associationText() throws Exception {
		ApplicationEntity scu = ae("SCU", "modality", 11112), scp = ae("ARCHIVE", "archive", 11113);
		// An array, so the anonymous monitor can hand back the acceptor's association.
		Association[] accepted = new Association[1];
		scp.getDevice().setAssociationMonitor(new AssociationMonitor() {
			public void onAssociationAccepted(Association as) { accepted[0] = as; }
			public void onAssociationEstablished(Association as) {}
			public void onAssociationFailed(Association as, Throwable e) {}
			public void onAssociationRejected(Association as, AAssociateRJ aarj) {}
		});
		AAssociateRQ rq = new AAssociateRQ();
		rq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, UID.ImplicitVRLittleEndian));
		Association as = scu.connect(scp, rq);

		// The requestor's text is local->remote and the acceptor's is local<-remote, each followed
		// by its serial number.
		assertEquals("SCU->ARCHIVE(" + as.getSerialNo() + ")", LogFormat.toInfo(as));
		assertEquals("ARCHIVE<-SCU(" + accepted[0].getSerialNo() + ")", LogFormat.toInfo(accepted[0]));
		assertEquals("null", LogFormat.toInfo((Association) null));
		// toDebug gives the AE title and its device name.
		assertEquals("SCU on modality", LogFormat.toDebug(scu));

		// at info level only the requestor logs its release
		StringWriter out = new StringWriter();
		org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger("LogFormatTest");
		log4j.setLevel(Level.INFO);
		log4j.addAppender(new WriterAppender(new PatternLayout("%m;"), out));
		// Both sides are logged through the same logger at INFO; only the requestor's line is
		// written, as its info text, a colon and the message.
		LogFormat.logAssocRelease(LoggerFactory.getLogger("LogFormatTest"), "released", as);
		LogFormat.logAssocRelease(LoggerFactory.getLogger("LogFormatTest"), "released", accepted[0]);
		assertEquals(LogFormat.toInfo(as) + ": released;", out.toString());
		// Released only after the checks, since both association objects are still used above.
		as.release();
	}

	@Test
	public void aeDetail() {
		ApplicationEntity ae = ae("ARCHIVE", "archive", 104);
		ae.setDescription("Archive");
		ae.setAssociationInitiator(false);
		String nl = StringUtils.LINE_SEPARATOR;
		// One line each for title, description, acceptor, initiator and installed flags, then the
		// connection; every line after the first is indented and ends with the platform line
		// separator.
		assertEquals("ApplicationEntity[title: ARCHIVE" + nl + "  desc:      Archive" + nl + "  acceptor:  true" + nl
				+ "  initiator: false" + nl + "  installed: true" + nl + "  Connection[localhost:104]" + nl, LogFormat.detail(ae));
		assertEquals("null", LogFormat.detail(null));
	}
}
