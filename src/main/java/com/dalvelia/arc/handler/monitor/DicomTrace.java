/*
 * Extends the generic monitoring trace with DICOM details: a system category, a rule list, the
 * association request and accept PDUs, the DIMSE name, payload blobs, and a notice when a response
 * status is neither pending nor success. Most binary captures happen only when info logging is
 * enabled for this class, but addDimseContent stores its data regardless. The PDU setters and
 * setDimse keep the first value they are given, so later calls from repeated events leave the
 * earliest record in place.
 */
package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.Trace;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.tlog.BlobAssociation;
import com.dalvelia.tlog.BlobDicom;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomTrace extends Trace {
	protected static final Logger Log = LoggerFactory.getLogger(DicomTrace.class);

	public DicomTrace(long connectionTime, String systemType) {
		super(connectionTime);
		content.put("cat", systemType);
	}
	
	public void setRules(JSONArray rules) {
		content.put("rls", rules);
	}

	/**
	 * Becomes non-null after the first request is seen, and later calls then return at once. This
	 * holds even if that first blob was skipped because info logging was off.
	 */
	protected AAssociateRQ rqSet = null;
	public void setAssocRQ(AAssociateRQ rq) {
		if (rqSet != null)
			return;		
		if (rq != null && Log.isInfoEnabled()) {
			binaries.add(new BlobAssociation(rq, "AssocRQ"));			
		}
		rqSet = rq; // only to set rq only once
	}
	
	protected AAssociateAC acSet = null;
	public void setAssocAC(AAssociateAC ac) {
		if (acSet != null)	
			return;
		if (ac != null && Log.isInfoEnabled()) {
			binaries.add(new BlobAssociation(ac, "AssocAC"));
		}
		acSet = ac;
	}
		
	public void addDimseRQ(Dimse dimse, Attributes cmd, Attributes data) {		
		if (data != null && Log.isInfoEnabled()) {
			addBinaries(new BlobDicom(data, dimse.toString()));
		}
	}

	public void addDimseContent(Dimse dimse, Attributes data) {
		if (data != null) {
			addBinaries(new BlobDicom(data, "Attributes"));
		}
	}
	
	public void addDimseRSP(Dimse dimse, Attributes cmd, Attributes data) {		
		if (cmd != null && Log.isInfoEnabled()) {
			addBinaries(new BlobDicom(cmd, dimse.toString()));
		}
		if (data != null && Log.isInfoEnabled()) {
			addBinaries(new BlobDicom(data, "Data"));
		}
		if (cmd != null) {
			int status = cmd.getInt(Tag.Status, 0);
			// A missing Status tag reads as 0 and so counts as success. Any other non-pending
			// status, for example 0xA700, adds a notice that carries the response's error comment,
			// which may be null.
			if (!Status.isPending(status) && status != Status.Success){
				setNotice(new TraceMessage("DCM", "Status", cmd.getString(Tag.ErrorComment)));
			}
		}
	}

	/**
	 * Only the first DIMSE type and the first non-null move destination are stored. Later
	 * operations on the same association do not replace them.
	 */
	public void setDimse(String type, String moveAET) {		
		if (!content.has("dms"))
			content.put("dms", type);
		if (!content.has("mov") && moveAET != null)
			content.put("mov", moveAET);
	}

}
