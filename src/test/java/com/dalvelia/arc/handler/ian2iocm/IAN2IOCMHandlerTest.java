/*
 * Runs IAN2IOCMHandler between three application entities. MOD sends an IAN as N-CREATE to PROXY.
 * PROXY, acting as association monitor and N-CREATE handler, opens a matching association to DEST
 * and lets the handler act on instances reported as unavailable. Order matters:
 * onAssociationAccepted must run before onDimseRQ, because it stores the DEST association in
 * invoked and the contexts answered to MOD in mapped. DEST keeps an instance store for study
 * 1.2.8, so each test reads the outcome from what remains there, from the status of MOD's response
 * and from the last monitor trace.
 */
package com.dalvelia.arc.handler.ian2iocm;

import static org.junit.Assert.*;

import com.dalvelia.arc.handler.config.arc.ArcHandlerExtension;
import com.dalvelia.arc.handler.xdskos.KosHandlerTrace;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.tlog.elastic.mapping.LogMapping;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationMonitor;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRQHandler;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The archive PROXY turns MOD's IAN into a rejection note to DEST, over the association opened on accept. */
public class IAN2IOCMHandlerTest implements AssociationMonitor, DimseRQHandler {
	/**
	 * IAN is the SOP class MOD negotiates for its notification; KOS is the class of the note
	 * stored at DEST.
	 */
	static final String IAN = UID.InstanceAvailabilityNotificationSOPClass, KOS = UID.KeyObjectSelectionDocumentStorage;
	/**
	 * Every AE built by ae() is registered here under its title, and handleNCreate receives
	 * aes::get to resolve titles.
	 */
	Map<String, ApplicationEntity> aes = new HashMap<>();
	IAN2IOCMHandler handler = new IAN2IOCMHandler();
	ArcHandlerExtension rule = new ArcHandlerExtension();
	/**
	 * The PROXY-to-DEST association opened in onAssociationAccepted and handed to handleNCreate.
	 */
	Association invoked;
	/**
	 * The contexts answered to MOD after the handler has mapped DEST's accept; the tests count and
	 * inspect them.
	 */
	AAssociateAC mapped;
	/**
	 * Availability written for 1.2.8.1.1 into the next IAN; UNAVAILABLE gives the handler an
	 * instance to act on, and ONLINE leaves nothing to do.
	 */
	String availability = "UNAVAILABLE";

	/**
	 * Each AE gets its own Device and one connection, and is registered in aes under its title.
	 */
	ApplicationEntity ae(String aet) {
		ApplicationEntity ae = new ApplicationEntity(aet);
		ae.addConnection(new Connection("localhost", 104));
		new Device(aet).addApplicationEntity(ae);
		aes.put(aet, ae);
		return ae;
	}

	@Before
	public void setUp() {
		ae("MOD");
		// Only PROXY monitors associations and handles N-CREATE, so its accept hook is what
		// forwards to DEST.
		ae("PROXY").getDevice().setAssociationMonitor(this);
		aes.get("PROXY").getDevice().setDimseRQHandler(Dimse.N_CREATE_RQ, this);
		ApplicationEntity dest = ae("DEST");
		// DEST starts with three instances of study 1.2.8, exactly the ones the IAN refers to.
		for (String iuid : new String[] { "1.2.8.1.1", "1.2.8.1.2", "1.2.8.2.1" }) {
			Attributes inst = new Attributes();
			inst.setString(Tag.StudyInstanceUID, VR.UI, "1.2.8");
			inst.setString(Tag.SOPInstanceUID, VR.UI, iuid);
			dest.getInstanceStore().add(inst);
		}
		rule.setCommonName("IAN rule");
	}

	@Override
	public void onAssociationAccepted(Association as) {
		// The request to DEST copies every context MOD proposed; the handler then maps it before
		// PROXY connects.
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET("DEST");
		as.getAAssociateRQ().getPresentationContexts().forEach(rq::addPresentationContext);
		try {
			invoked = aes.get("PROXY").connect(aes.get("DEST"), handler.mapAssociationRequest(as, rq));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mapped = new AAssociateAC();
		// DEST's accepted contexts are copied into a fresh accept, which the handler maps into
		// what MOD sees.
		invoked.getAAssociateAC().getPresentationContexts().forEach(mapped::addPresentationContext);
		mapped = handler.mapAssociationAccept(as, mapped);
	}

	public void onAssociationEstablished(Association as) {}
	public void onAssociationFailed(Association as, Throwable e) {}
	public void onAssociationRejected(Association as, AAssociateRJ rj) {}

	@Override
	public void onDimseRQ(Association as, PresentationContext pc, Dimse dimse, Attributes cmd, Attributes ian) throws IOException {
		try {
			// invoked must already be set by onAssociationAccepted, since the handler sends over
			// that association.
			handler.handleNCreate(aes::get, as, pc, cmd, invoked, rule, ian);
		} catch (Exception e) {
			// Other exceptions are wrapped so that only IOException leaves the handler callback.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	/**
	 * Adds a series item with its UID and returns its referenced SOP sequence for ref() to fill.
	 */
	static Sequence refs(Sequence sers, String serUid) {
		Attributes ser = new Attributes();
		sers.add(ser);
		ser.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
		return ser.newSequence(Tag.ReferencedSOPSequence, 2);
	}

	/**
	 * Adds one instance reference with a fixed SOP class, the given UID and its availability.
	 */
	static void ref(Sequence sops, String iuid, String availability) {
		Attributes sop = new Attributes();
		sops.add(sop);
		sop.setString(Tag.ReferencedSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		sop.setString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
		sop.setString(Tag.InstanceAvailability, VR.CS, availability);
	}

	/** MOD's N-CREATE of an IAN: 1.2.8.1.1 unavailable (unless availability says otherwise), the rest online. */
	Attributes send(String... cuids) throws IOException {
		Attributes ian = new Attributes();
		ian.setString(Tag.StudyInstanceUID, VR.UI, "1.2.8");
		Sequence sers = ian.newSequence(Tag.ReferencedSeriesSequence, 2), sops = refs(sers, "1.2.8.1");
		ref(sops, "1.2.8.1.1", availability);
		ref(sops, "1.2.8.1.2", "ONLINE");
		ref(refs(sers, "1.2.8.2"), "1.2.8.2.1", "ONLINE");
		AAssociateRQ rq = new AAssociateRQ();
		rq.setCalledAET("PROXY");
		for (String cuid : cuids)
			rq.addPresentationContextFor(cuid, UID.ImplicitVRLittleEndian);
		DimseRSP rsp = aes.get("MOD").connect(aes.get("PROXY"), rq).ncreate(IAN, "1.2.8.99", ian, UID.ImplicitVRLittleEndian);
		// next() waits for the N-CREATE response, whose command carries the status the tests
		// check.
		rsp.next();
		return rsp.getCommand();
	}

	static JSONObject lastTrace() {
		// The last element of the polled array is taken as the trace of the N-CREATE just sent.
		JSONArray traces = Monitor.getInstance().pollTraces(-1);
		return traces.getJSONObject(traces.length() - 1);
	}

	@Test
	public void ianBecomesRejectionNoteAtDestination() throws Exception {
		// DEST accepts only KOS, so it refuses IAN while accepting the KOS context the handler
		// adds for the note.
		aes.get("DEST").setAcceptedSOPClasses(KOS);
		assertEquals(Status.Success, send(IAN).getInt(Tag.Status, -1));
		List<String> left = new ArrayList<>();
		aes.get("DEST").getInstanceStore().getInstances().forEach(i -> left.add(i.getString(Tag.SOPInstanceUID)));
		// 1.2.8.1.1 was unavailable and is gone, while the two online instances remain.
		assertEquals(Arrays.asList("1.2.8.1.2", "1.2.8.2.1"), left);
		// DEST refuses IAN, MOD gets it accepted; the KOS context added for DEST is hidden from MOD
		assertEquals(1, mapped.getPresentationContexts().size());
		assertTrue(mapped.getPresentationContext(1).isAccepted());
		assertEquals("IOCM created", lastTrace().getJSONObject("inf").getString("act"));
		assertTrue(LogMapping.convert(lastTrace()).toString().contains("IAN Handler"));
	}

	@Test
	public void ianWithAllOnlineStoresNothing() throws Exception {
		// Any C-STORE reaching DEST throws, so a Success status shows that no note was sent.
		aes.get("DEST").getDevice().setDimseRQHandler(Dimse.C_STORE_RQ, (as, pc, dimse, cmd, data) -> {
			throw new IOException("no note expected");
		});
		// With all three instances ONLINE there is nothing to reject.
		availability = "ONLINE";
		assertEquals(Status.Success, send(IAN, KOS).getInt(Tag.Status, -1));
		assertEquals(3, aes.get("DEST").getInstanceStore().getInstances().size());
		// The trace records NoAction rather than IOCM created.
		assertEquals(KosHandlerTrace.NoAction, lastTrace().getJSONObject("inf").getString("act"));
	}

	@Test
	public void failedStoreAnswersTheNCreate() throws Exception {
		// Storing the note at DEST now throws, standing for a full disk.
		aes.get("DEST").getDevice().setDimseRQHandler(Dimse.C_STORE_RQ, (as, pc, dimse, cmd, data) -> {
			throw new IOException("disk full");
		});
		// The failed store reaches MOD as ProcessingFailure on its N-CREATE.
		assertEquals(Status.ProcessingFailure, send(IAN, KOS).getInt(Tag.Status, -1));
		assertEquals("MOD's own KOS context stays", 2, mapped.getPresentationContexts().size());
		// The trace records the exception text prefixed by 110.
		assertTrue(lastTrace().toString().contains("110 - java.io.IOException: disk full"));
		// DEST now accepts only IAN, so no context for the note can be found.
		aes.get("DEST").setAcceptedSOPClasses(IAN);
		Attributes rsp = send(IAN);
		// That case ends in status 0xC000, with the reason given in ErrorComment and repeated in
		// the trace.
		assertEquals(0xC000, rsp.getInt(Tag.Status, -1));
		assertTrue(rsp.getString(Tag.ErrorComment), rsp.getString(Tag.ErrorComment).contains("No accepted presentation context"));
		assertTrue(lastTrace().toString().contains("No accepted presentation context"));
	}
}
