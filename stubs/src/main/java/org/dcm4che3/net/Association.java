/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: an association
 * between two application entities in the same JVM. Each side has its own Association object: the
 * calling one (isRequestor) sends requests, which the called device's services answer at once
 * over the called side; the responses come back as a DimseRSP. No socket is opened.
 */
package org.dcm4che3.net;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;

public class Association {

	private static final AtomicInteger serials = new AtomicInteger();

	private final int serialNo = serials.incrementAndGet();
	private final long connectTime = System.currentTimeMillis();
	private final ApplicationEntity ae;
	private final Connection conn;
	private final String remoteHostName;
	private final boolean requestor;
	private final AAssociateRQ rq;
	private AAssociateAC ac;
	private Association peer;
	private final Map<Class<?>, Object> properties = new HashMap<>();
	private final List<AssociationListener> listeners = new ArrayList<>();
	private boolean closed;
	private IOException exception;
	private Socket socket;
	private int messageID;
	private DimseRSP answering;

	private Association(ApplicationEntity ae, Connection conn, String remoteHostName, boolean requestor, AAssociateRQ rq) {
		this.ae = ae;
		this.conn = conn;
		this.remoteHostName = remoteHostName;
		this.requestor = requestor;
		this.rq = rq;
	}

	static Association open(ApplicationEntity ae, ApplicationEntity remote, CompatibleConnection cc, AAssociateRQ rq) throws IOException {
		Association as = new Association(ae, cc.getLocalConnection(), cc.getRemoteConnection().getHostname(), true, rq);
		Association peer = new Association(remote, cc.getRemoteConnection(), cc.getLocalConnection().getHostname(), false, rq);
		as.peer = peer;
		peer.peer = as;
		AssociationMonitor monitor = ae.getDevice().getAssociationMonitor();
		AssociationMonitor remoteMonitor = remote.getDevice() == null ? null : remote.getDevice().getAssociationMonitor();
		AAssociateAC ac = negotiate(remote, rq);
		if (!remote.getInstalled() || !remote.isAssociationAcceptor() || remote.getDevice() == null
				|| ac.getPresentationContexts().stream().noneMatch(PresentationContext::isAccepted)) {
			AAssociateRJ rj = new AAssociateRJ(remote.getAETitle() + " refused the association from " + rq.getCallingAET());
			if (remoteMonitor != null)
				remoteMonitor.onAssociationRejected(peer, rj);
			if (monitor != null)
				monitor.onAssociationFailed(as, rj);
			throw rj;
		}
		as.ac = peer.ac = ac;
		if (remoteMonitor != null)
			remoteMonitor.onAssociationAccepted(peer);
		if (monitor != null)
			monitor.onAssociationEstablished(as);
		return as;
	}

	/** Accepts each proposed context whose SOP class remote accepts in a little endian transfer syntax. */
	private static AAssociateAC negotiate(ApplicationEntity remote, AAssociateRQ rq) {
		AAssociateAC ac = new AAssociateAC();
		ac.setCalledAET(rq.getCalledAET());
		ac.setCallingAET(rq.getCallingAET());
		ac.setMaxPDULength(rq.getMaxPDULength());
		for (PresentationContext pc : rq.getPresentationContexts()) {
			String ts = pc.getTransferSyntaxes()[0];
			int result = PresentationContext.TRANSFER_SYNTAX_NOT_SUPPORTED;
			for (String t : pc.getTransferSyntaxes())
				if (t.equals(UID.ImplicitVRLittleEndian) || t.equals(UID.ExplicitVRLittleEndian)) {
					ts = t;
					result = PresentationContext.ACCEPTANCE;
					break;
				}
			if (!remote.accepts(pc.getAbstractSyntax()))
				result = PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED;
			ac.addPresentationContext(new PresentationContext(pc.getPCID(), result, ts));
		}
		return ac;
	}

	public ApplicationEntity getApplicationEntity() {
		return ae;
	}

	public Connection getConnection() {
		return conn;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	/** An unconnected socket: the association runs in the JVM. */
	public Socket getSocket() {
		if (socket == null)
			socket = new Socket();
		return socket;
	}

	public boolean isRequestor() {
		return requestor;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public long getConnectTimeInMillis() {
		return connectTime;
	}

	public AAssociateRQ getAAssociateRQ() {
		return rq;
	}

	public AAssociateAC getAAssociateAC() {
		return ac;
	}

	public String getCallingAET() {
		return rq.getCallingAET();
	}

	public String getCalledAET() {
		return rq.getCalledAET();
	}

	/**
	 * This stub never sets exception, so the call always gives null, whereas dcm4che3 records here
	 * the error that ended the association.
	 */
	public IOException getException() {
		return exception;
	}

	public Object getProperty(Class<?> key) {
		return properties.get(key);
	}

	public Object setProperty(Class<?> key, Object value) {
		return properties.put(key, value);
	}

	public void addAssociationListener(AssociationListener listener) {
		listeners.add(listener);
	}

	/** Closes both sides and tells the listeners of each. */
	public void release() throws IOException {
		if (closed)
			return;
		closed = peer.closed = true;
		for (Association side : requestor ? new Association[] { this, peer } : new Association[] { peer, this })
			for (AssociationListener l : new ArrayList<>(side.listeners))
				l.onClose(side);
	}

	/**
	 * Priority and autoCancel are ignored, so the command carries no Priority element and no
	 * C-CANCEL is ever sent, unlike dcm4che3, which puts the priority into the request and cancels
	 * after autoCancel pending responses.
	 */
	public DimseRSP cfind(String cuid, int priority, Attributes keys, String tsuid, int autoCancel) throws IOException {
		return invoke(Dimse.C_FIND_RQ, cuid, null, keys, tsuid, null);
	}

	/**
	 * Priority is ignored here, unlike dcm4che3, which puts it into the request command.
	 */
	public DimseRSP cmove(String cuid, int priority, Attributes keys, String tsuid, String destination) throws IOException {
		return invoke(Dimse.C_MOVE_RQ, cuid, null, keys, tsuid, destination);
	}

	/**
	 * Priority is ignored, and the data set is taken from the adapter as Attributes rather than
	 * written out through a PDV stream as in dcm4che3.
	 */
	public DimseRSP cstore(String cuid, String iuid, int priority, DataWriterAdapter data, String tsuid) throws IOException {
		return invoke(Dimse.C_STORE_RQ, cuid, iuid, data.getDataset(), tsuid, null);
	}

	public DimseRSP ncreate(String cuid, String iuid, Attributes data, String tsuid) throws IOException {
		return invoke(Dimse.N_CREATE_RQ, cuid, iuid, data, tsuid, null);
	}

	/**
	 * Sends the request over the accepted presentation context of cuid (and tsuid, when given) and
	 * lets the called device answer it; a service that fails or gives no final response yields a
	 * failure response (a DicomServiceException: its status, its message as error comment).
	 */
	private DimseRSP invoke(Dimse dimse, String cuid, String iuid, Attributes data, String tsuid, String moveDest) throws IOException {
		if (closed)
			throw new IOException("Association " + this + " is closed");
		PresentationContext pc = null;
		for (PresentationContext p : rq.getPresentationContexts())
			if (cuid.equals(p.getAbstractSyntax()) && ac.getPresentationContext(p.getPCID()).isAccepted()
					&& (tsuid == null || tsuid.equals(ac.getPresentationContext(p.getPCID()).getTransferSyntax())))
				pc = ac.getPresentationContext(p.getPCID());
		// A missing context gives a plain IOException here, while dcm4che3 throws
		// NoPresentationContextException.
		if (pc == null)
			throw new IOException("No accepted presentation context for " + cuid + " on " + this);
		Attributes cmd = new Attributes();
		cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
		cmd.setInt(Tag.CommandField, VR.US, dimse.commandField());
		cmd.setInt(Tag.MessageID, VR.US, ++messageID);
		if (iuid != null)
			cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
		if (moveDest != null)
			cmd.setString(Tag.MoveDestination, VR.AE, moveDest);
		DimseRSP rsp = new DimseRSP();
		// The called side's handler runs synchronously inside this call, so the returned DimseRSP
		// already holds every response, unlike dcm4che3, where responses arrive later from the
		// socket and next() blocks while waiting for them.
		DimseRQHandler handler = peer.ae.getDevice().getDimseRQHandler(dimse);
		peer.answering = rsp;
		try {
			(handler != null ? handler : peer.ae.getInstanceStore()).onDimseRQ(peer, pc, dimse, cmd, copy(data));
		} catch (DicomServiceException e) {
			if (!rsp.isComplete())
				rsp.add(rspFor(cmd, e.getStatus(), e.getMessage()), null);
		} catch (IOException | RuntimeException e) {
			if (!rsp.isComplete())
				rsp.add(rspFor(cmd, Status.ProcessingFailure, e.toString()), null);
		} finally {
			peer.answering = null;
		}
		if (!rsp.isComplete())
			rsp.add(rspFor(cmd, Status.ProcessingFailure, "No final response from " + peer.ae.getAETitle()), null);
		return rsp;
	}

	/** The response command to the request command rq. */
	static Attributes rspFor(Attributes rq, int status, String comment) {
		Attributes cmd = new Attributes();
		cmd.setString(Tag.AffectedSOPClassUID, VR.UI, rq.getString(Tag.AffectedSOPClassUID));
		cmd.setInt(Tag.CommandField, VR.US, rq.getInt(Tag.CommandField, 0) | 0x8000);
		cmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, rq.getInt(Tag.MessageID, 0));
		cmd.setInt(Tag.Status, VR.US, status);
		if (rq.contains(Tag.AffectedSOPInstanceUID))
			cmd.addSelected(rq, Tag.AffectedSOPInstanceUID);
		if (comment != null)
			cmd.setString(Tag.ErrorComment, VR.LO, comment.length() > 64 ? comment.substring(0, 64) : comment);
		return cmd;
	}

	static Attributes copy(Attributes data) {
		if (data == null)
			return null;
		Attributes c = new Attributes();
		c.addAll(data);
		return c;
	}

	/** Answers the request this (called) side is handling; pending responses first, then the final one. */
	public void writeDimseRSP(PresentationContext pc, Attributes cmd, Attributes data) throws IOException {
		if (answering == null || answering.isComplete())
			throw new IOException("No request to answer on " + this);
		answering.add(copy(cmd), copy(data));
	}

	@Override
	public String toString() {
		return (requestor ? getCallingAET() + "->" + getCalledAET() : getCalledAET() + "<-" + getCallingAET()) + "(" + serialNo + ")";
	}
}
