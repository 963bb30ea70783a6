/*
 * Turns Instance Availability Notifications into IOCM rejection notes. During negotiation,
 * mapAssociationRequest adds a KOS storage context to the onward request and stores context IDs on
 * the incoming association. mapAssociationAccept then uses that state to hide the added context
 * from the caller and to report IAN as accepted. When an IAN N-CREATE arrives, handleNCreate
 * gathers UNAVAILABLE instances into a KOS, C-STOREs it over the invoked association, answers the
 * N-CREATE with the store status and records a monitor trace.
 */
package com.dalvelia.arc.handler.ian2iocm;

import com.dalvelia.arc.handler.IArcHandler;
import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.xdskos.KosHandlerTrace;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;

import java.io.IOException;
import java.util.List;

import org.dcm4che3.conf.api.IApplicationEntityCache;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IAN2IOCMHandler implements IArcHandler {

    protected static final Logger Log = LoggerFactory.getLogger(IAN2IOCMHandler.class);
    public static final String Id = "IAN2IOCM";

    /**
     * Per-association state passed from request mapping to accept mapping: whether the KOS context
     * was newly added, and the context IDs found for KOS and IAN, with -1 meaning none found.
     */
    private static class IAN2IOCMInfo {
        public boolean prKOSAdded;
        public int prKOSPcid;
        public int prIANPcid;

        public IAN2IOCMInfo() {
            prKOSAdded = false;
            prKOSPcid = -1;
            prIANPcid = -1;
        }
    }

    public IAN2IOCMHandler() {}

    @Override
    public AAssociateRQ mapAssociationRequest(Association asAccepted, AAssociateRQ rq) {
        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Request IN:\n" + rq);
        if (!rq.containsPresentationContextFor(UID.InstanceAvailabilityNotificationSOPClass))
            return rq;

        IAN2IOCMInfo info = new IAN2IOCMInfo();
        // Stored on the incoming association so mapAssociationAccept can find it; requests without
        // an IAN context store nothing, and accept mapping then passes through unchanged.
        asAccepted.setProperty(IAN2IOCMInfo.class, info);
        // Offers the peer KOS storage in Implicit VR Little Endian so the converted note can be
        // sent; the flag records whether the request gained a new context, which later decides
        // whether the accept must drop it.
        info.prKOSAdded = rq.addPresentationContextFor(UID.KeyObjectSelectionDocumentStorage, UID.ImplicitVRLittleEndian);

        List<PresentationContext> prContexts = rq.getPresentationContexts();
        // Scans after the addition so the new context's ID is captured; if several contexts share
        // an abstract syntax, the last ID wins.
        for (int i=0; i<prContexts.size(); i++) {
            PresentationContext prContext = prContexts.get(i);
            String as = prContext.getAbstractSyntax();
            if (UID.KeyObjectSelectionDocumentStorage.equals(as))
                info.prKOSPcid = prContext.getPCID();
            else if (UID.InstanceAvailabilityNotificationSOPClass.equals(as))
                info.prIANPcid = prContext.getPCID();
        }

        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Request OUT:\n" + rq);
        return rq;
    }

    @Override
    public AAssociateAC mapAssociationAccept(Association asAccepted, AAssociateAC ac) {
        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Accept IN:\n" + ac);
        IAN2IOCMInfo info = (IAN2IOCMInfo) asAccepted.getProperty(IAN2IOCMInfo.class);
        if (info == null) return ac;

        // The request is known to carry an IAN context, so prIANPcid holds a real ID here.
        boolean prIANAccepted = ac.getPresentationContext(info.prIANPcid).isAccepted();
        // Nothing changes when the peer took IAN and the KOS context was one the caller proposed
        // itself.
        if (prIANAccepted && !info.prKOSAdded) return ac;
        // A KOS context added only for forwarding is removed so the caller gets no answer about a
        // context it never proposed.
        if (info.prKOSAdded)
            ac.removePresentationContext(ac.getPresentationContext(info.prKOSPcid));

        // When the peer refused IAN, the caller is still told IAN was accepted under the same ID,
        // in Implicit VR Little Endian, because this handler answers the N-CREATE itself and
        // forwards only a KOS.
        if (!prIANAccepted) {
            PresentationContext pcRej = ac.getPresentationContext(info.prIANPcid);
            PresentationContext pcAcc = new PresentationContext(pcRej.getPCID(), PresentationContext.ACCEPTANCE, UID.ImplicitVRLittleEndian);
            ac.removePresentationContext(pcRej);
            ac.addPresentationContext(pcAcc);
        }
        if (Log.isTraceEnabled()) Log.trace("Mapping N-CREATE Accept OUT:\n" + ac);
        return ac;
    }

    /**
     * Answers the N-CREATE itself instead of forwarding it, and returns true whenever it does not
     * throw.
     */
    @Override
    public boolean handleNCreate(IApplicationEntityCache aeCache, Association asAccepted, PresentationContext pc, Attributes cmdReq, Association asInvoked,
                                 IArcHandlerInfoSource rule, Attributes dcmIAN) throws Exception {
        if (Log.isInfoEnabled()) Log.info("IAN2IOCM handler received N-CREATE. ({}->{}) forwarding to ({}->{}) by rule {}",
                asAccepted.getCallingAET(), asAccepted.getCalledAET(),
                asInvoked.getCallingAET(), asInvoked.getCalledAET(),
                rule.getCommonName());
        if (Log.isDebugEnabled()) Log.debug("IAN content:\n" + dcmIAN);

        String styUid = dcmIAN.getString(Tag.StudyInstanceUID);
        DcmKosConstr kc = new DcmKosConstr(styUid);
        // The document title marks the note as a quality rejection, the kind of note IOCM
        // exchanges.
        kc.setConceptName("Rejected for Quality Reasons", "113001", "DCM", null);

        // Study and series entries are created on the first UNAVAILABLE instance, so refStyKOS
        // stays null when nothing is rejected; later steps use that null as the no-note signal.
        DcmKosConstr.RefStudy refStyKOS = null;
        Sequence sers = dcmIAN.getSequence(Tag.ReferencedSeriesSequence);
        for (int s=0; s<sers.size(); s++) {
            Attributes ser = sers.get(s);
            String serUid = ser.getString(Tag.SeriesInstanceUID);
            // Reset for each series so only series with rejected instances are listed.
            DcmKosConstr.RefSeries refSerKOS = null;
            Sequence inss = ser.getSequence(Tag.ReferencedSOPSequence);
            for (int i=0; i<inss.size(); i++) {
                Attributes ins = inss.get(i);
                String avail = ins.getString(Tag.InstanceAvailability);
                // Example: instances A (ONLINE), B and C (both UNAVAILABLE) add the study and
                // series once, at B, then reference B and C.
                if ("UNAVAILABLE".equals(avail)) {
                    if (refStyKOS==null) refStyKOS = kc.addStudy(styUid, sers.size());
                    if (refSerKOS==null) refSerKOS = refStyKOS.addSeries(serUid, inss.size());
                    String insUid = ins.getString(Tag.ReferencedSOPInstanceUID);
                    String clsUid = ins.getString(Tag.ReferencedSOPClassUID);
                    refSerKOS.addInstance(insUid, clsUid, 1);
                }
            }
        }
        kc.addContentSeq(1);

        Attributes dcmKOS = kc.get();
        DcmKosConstr.applySelection(dcmKOS);
        if (Log.isDebugEnabled()) Log.debug("SENDING:\n" + dcmKOS);

        // An IAN with no UNAVAILABLE instance rejects nothing: no note is stored, and the
        // N-CREATE is answered with success.
        int status = (refStyKOS == null) ? Status.Success : -1;
        String comment = null;
        try {
            if (refStyKOS != null) {
                DimseRSP rsp = asInvoked.cstore(dcmKOS.getString(Tag.SOPClassUID),
                        dcmKOS.getString(Tag.SOPInstanceUID),
                        Priority.NORMAL,
                        new DataWriterAdapter(dcmKOS),
                        UID.ImplicitVRLittleEndian);
                // Only the first response is read; its Status becomes the result, or -1 if absent,
                // along with any ErrorComment.
                rsp.next();
                if (Log.isDebugEnabled()) Log.debug("CMD:\n" + rsp.getCommand());
                if (Log.isDebugEnabled()) Log.debug("DAT:\n" + rsp.getDataset());
                status = rsp.getCommand().getInt(Tag.Status, -1);
                comment = rsp.getCommand().getString(Tag.ErrorComment);
            }
        } catch (Exception e) {
            Log.error("{}: error forwarding Rejection note: {}", asInvoked, e.getMessage());
            Log.error("Association-RQ:\n{}\nAssociation-AC:\n{}", asInvoked.getAAssociateRQ(), asInvoked.getAAssociateAC());
            Log.error("C-STORE exception:", e);
            handleFailed(rule, styUid, e.getMessage());
            // A failed store is traced, then raised as status 0xC000, so no N-CREATE response is
            // written from here.
            throw new DicomServiceException(0xC000, e);
        }

        // toHexString renders Success as 0 and a missing status of -1 as ffffffff.
        if (Log.isInfoEnabled()) Log.info("IAN2IOCM handler stored IOCM to ({}->{}) with status {}",
                asInvoked.getCallingAET(), asInvoked.getCalledAET(),
                Integer.toHexString(status));

        // The response carries the downstream C-STORE status, so a store failure reaches the
        // caller; MessageIDBeingRespondedTo falls back to 0 when the request has no MessageID.
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, UID.InstanceAvailabilityNotificationSOPClass);
        cmd.setInt(Tag.Status, VR.US, status);
        cmd.setInt(Tag.CommandField, VR.US, Dimse.N_CREATE_RSP.commandField());
        cmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, cmdReq.getInt(Tag.MessageID, 0));
        // Taken from the KOS even when no note was stored.
        cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, dcmKOS.getString(Tag.SOPInstanceUID));

        try {
            asAccepted.writeDimseRSP(pc, cmd, null);
        } catch (IOException e) {
            Log.error(asAccepted + ": error forwarding N-CREATE-RQ: " + e.getMessage());
            Log.error("Failed to handle IAN response:", e);
            // A reply that cannot be written turns the outcome into a failure trace, even after a
            // successful store.
            status = -1;
            comment = "Response failed: " + e.getMessage();
        }

        if (Log.isInfoEnabled()) Log.info("IAN2IOCM handler has responded to ({}->{})", asAccepted.getCallingAET(), asAccepted.getCalledAET());
        if (Log.isDebugEnabled()) Log.debug("IAN2IOCM handler response was: {}", cmd);

        JSONObject procInfo = new JSONObject();
        // The action reads "IOCM created" only when a note was built and sent.
        KosHandlerTrace.setAction(procInfo, (refStyKOS != null) ? "IOCM created" : KosHandlerTrace.NoAction);

        // One trace per IAN; the exception path above records its own before throwing.
        if (status == Status.Success) handleSuccess(rule, styUid, procInfo);
        else handleFailed(rule, styUid, Integer.toHexString(status) + " - " + comment);

        return true;
    }

    /**
     * Registers an IAN trace with the rule name, study UID and processing info, then closes it at
     * once.
     */
    protected void handleSuccess(IArcHandlerInfoSource rule, String styUid, JSONObject procInfo) {
        KosHandlerTrace trace = Monitor.getInstance().register(new KosHandlerTrace("IAN"));
        trace.setRule(rule.getCommonName());
        trace.setSty(styUid);
        trace.setInfo(procInfo);
        trace.setClosed();
    }

    /**
     * Like handleSuccess, but the trace carries an error with the given reason instead of
     * processing info.
     */
    protected void handleFailed(IArcHandlerInfoSource rule, String styUid, String reason) {
        KosHandlerTrace trace = Monitor.getInstance().register(new KosHandlerTrace("IAN"));
        trace.setRule(rule.getCommonName());
        trace.setSty(styUid);
        trace.setError(new TraceMessage("APP", "IAN2KOS failed", reason));
        trace.setClosed();
    }
}
