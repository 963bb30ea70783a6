/*
 * Turns dcm4che association events into trace updates. Accept and establish record the negotiated
 * request and accept PDUs. Reject, close and failure first pass any captured log text from the
 * appender to the trace, and then record the outcome. This instance passes itself as the listener,
 * so the helpers can attach it to an association that has no trace yet.
 */
package com.dalvelia.arc.handler.monitor;

import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationListener;
import org.dcm4che3.net.AssociationMonitor;
import org.dcm4che3.net.pdu.AAssociateRJ;

public class DicomAssociationMonitor implements AssociationMonitor, AssociationListener {
	protected DicomTraceLogAppender appender;

	/**
	 * The appender may be null, in which case the log-buffer helper returns at once and no log
	 * text is captured.
	 */
	public DicomAssociationMonitor(DicomTraceLogAppender appender) {
		this.appender = appender;
	}

	@Override
	public void onAssociationAccepted(Association as) {
		DicomTraceUtils.setAssociationAccepted(as, as.getAAssociateAC(), this);
	}

	@Override
	public void onAssociationRejected(Association as, AAssociateRJ aarj) {
		DicomTraceUtils.setLogBuffer(as, appender);
		DicomTraceUtils.setAssociationRejected(as, aarj, this);
	}

	@Override
	public void onAssociationEstablished(Association as) {
		DicomTraceUtils.setAssociationEstablished(as, as.getAAssociateAC(), this);
	}

	@Override
	public void onClose(Association as) {
		// The log text is handed over before setAssociationRelease closes the trace.
		DicomTraceUtils.setLogBuffer(as, appender);
		DicomTraceUtils.setAssociationRelease(as);
	}

	@Override
	public void onAssociationFailed(Association as, Throwable e) {
		DicomTraceUtils.setLogBuffer(as, appender);
		DicomTraceUtils.setAssociationFailed(as, e);
	}

}
