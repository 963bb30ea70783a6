/*
 * Static entry points that create, find and fill the DicomTrace attached to an association.
 * assureTrace stores the trace as an association property and adds a listener. The first hook to
 * run therefore starts the trace, and later hooks reuse it. Every helper catches all throwables
 * and prints them, so tracing errors do not propagate to the DICOM handling code. A failed
 * outgoing connect has no association, so it gets its own trace that is opened and closed in one
 * call.
 */
package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.ihe.service.monitor.TraceMessage;
import com.dalvelia.utils.IntHashtable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.AssociationListener;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.Dimse;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.json.JSONArray;

public class DicomTraceUtils {
	/**
	 * Texts for selected non-success status codes, used when building DIMSE error notices.
	 */
	protected static final IntHashtable<String> ErrorLookup = new IntHashtable<String>();
	/**
	 * Request and response variants map to the same name, so the recorded operation is the same
	 * either way. Commands not listed here map to null.
	 */
	protected static final Map<Dimse, String> DimseLookup = new HashMap<Dimse, String>();
	
	static {
		ErrorLookup.put(0xA700, "Out of resources");
		ErrorLookup.put(0xA701, "Unable to calculate number of matches");
		ErrorLookup.put(0xA702, "Unable to perform sub-operations");
		ErrorLookup.put(0xA801, "Move Destination unknown");
		ErrorLookup.put(0xA900, "Identifier does not match SOP Class");
		ErrorLookup.put(0xB000, "Sub-ops Complete - One or more Failures");		
		
		DimseLookup.put(Dimse.C_ECHO_RQ, "C-ECHO");
		DimseLookup.put(Dimse.C_ECHO_RSP, "C-ECHO");
		DimseLookup.put(Dimse.C_FIND_RQ, "C-FIND");
		DimseLookup.put(Dimse.C_FIND_RSP, "C-FIND");
		DimseLookup.put(Dimse.C_STORE_RQ, "C-STORE");
		DimseLookup.put(Dimse.C_STORE_RSP, "C-STORE");
		DimseLookup.put(Dimse.C_MOVE_RQ, "C-MOVE");
		DimseLookup.put(Dimse.C_MOVE_RSP, "C-MOVE");
		DimseLookup.put(Dimse.C_GET_RQ, "C-GET");
		DimseLookup.put(Dimse.C_GET_RSP, "C-GET");
		DimseLookup.put(Dimse.N_ACTION_RQ, "N-ACTION");
		DimseLookup.put(Dimse.N_ACTION_RSP, "N-ACTION");
		DimseLookup.put(Dimse.N_CREATE_RQ, "N-CREATE");
		DimseLookup.put(Dimse.N_CREATE_RSP, "N-CREATE");
		DimseLookup.put(Dimse.N_EVENT_REPORT_RQ, "N-EVENT");
		DimseLookup.put(Dimse.N_EVENT_REPORT_RSP, "N-EVENT");
		DimseLookup.put(Dimse.N_SET_RQ, "N-SET");
		DimseLookup.put(Dimse.N_SET_RSP, "N-SET");
		
	}
	
	public static String resolveMeaning(int status) {		
		String meaning = ErrorLookup.get(status);
		if (meaning != null)
			return meaning;
		return "";
	}
	
	/**
	 * The category is copied into each trace when it is created. Changing it does not affect
	 * traces that already exist.
	 */
	protected static String systemType = "COM";
	public static void setSystemType(String systemType) {
		DicomTraceUtils.systemType = systemType;
	}

	/**
	 * Records a failed connect as a complete trace. The endpoints come from the connection the
	 * local AE finds compatible with the remote AE. The rule name becomes a one-element rule list,
	 * and the trace is closed immediately.
	 */
	public static void setConnectException(final ApplicationEntity locAE, final ApplicationEntity remAE, final AAssociateRQ rq, final IOException io, final String ruleName) {
		try {			
			CompatibleConnection con = locAE.findCompatibleConnection(remAE);
		    DicomTrace trace = Monitor.getInstance().register(new DicomTrace(System.currentTimeMillis(), systemType));
		    trace.setNetwork("OUT", con.getRemoteConnection().getHostname(), con.getRemoteConnection().getPort(), con.getLocalConnection().isTls(), con.getLocalConnection().getPort());
		    trace.setAssociation(rq.getCallingAET(), rq.getCalledAET());
		    JSONArray arr = new JSONArray(); arr.put(ruleName);		    
		    trace.setRules(arr);
		    trace.setError(new TraceMessage("NET", "Can not connect to " + con.getRemoteConnection().getHostname() + ":" + con.getRemoteConnection().getPort(), io.getMessage()));
		    trace.addException(io);
		    trace.setClosed();							    
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}

	/**
	 * Looks up the trace under the DicomTrace.class key. If none exists, a new trace is registered
	 * with the monitor and stored, and a listener is added so later close, reject or failure
	 * events reach it. When no listener is given, a monitor without an appender is used: it
	 * records outcomes but captures no log text.
	 */
	public static DicomTrace assureTrace(Association as, AssociationListener han) {
		DicomTrace trace = (DicomTrace)as.getProperty(DicomTrace.class);
		if (trace != null)
			return trace;

		trace = Monitor.getInstance().register(new DicomTrace(as.getConnectTimeInMillis(), systemType));
		as.setProperty(DicomTrace.class, trace);
		as.addAssociationListener(han != null ? han : new DicomAssociationMonitor(null));
		// The requestor side of the association is recorded as outgoing.
		String mode = as.isRequestor() ? "OUT" : "IN";
		trace.setNetwork(mode, as.getSocket(), as.getConnection().isTls());
		trace.setAssociation(as.getCallingAET(), as.getCalledAET());		
		return trace;
	}
	
	public static void setAssociationAccepted(Association as, AAssociateAC ac, AssociationListener han) {
		try {
			DicomTrace trace = assureTrace(as, han);
			// Accept and establish both record the same PDUs. The trace keeps only the first, so
			// whichever event comes first wins.
			trace.setAssocRQ(as.getAAssociateRQ());
			trace.setAssocAC(ac);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}
	
	public static void setAssociationRejected(Association as, AAssociateRJ aarj, AssociationListener han) {		
		setAssociationRejected(as, aarj.getMessage(), han);
	}
	
	public static void setAssociationRejected(Association as, String msg, AssociationListener han) {
		try {
			DicomTrace trace = assureTrace(as, han);
			trace.setError(new TraceMessage("DCM", "Association Rejected", msg));
			trace.setClosed();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	public static void setAssociationEstablished(Association as, AAssociateAC ac, AssociationListener han) {
		try {
			DicomTrace trace = assureTrace(as, han);
			trace.setAssocRQ(as.getAAssociateRQ());
			trace.setAssocAC(ac);
		} catch (Throwable th) {
			th.printStackTrace();
		}				
	}
	
	public static void addDimseRQ(Association as, Dimse dimse, Attributes rq, Attributes data) {
		addDimseRQ(as, dimse, rq, data, null);
	}

	public static void addDimseRQ(Association as, Dimse dimse, Attributes rq, Attributes data, String info) {
		try {
			// DIMSE hooks pass no listener, so a trace first created here gets a listener without
			// log capture.
			DicomTrace trace = assureTrace(as, null);
			// info is stored as the move destination. Null leaves it unset.
			trace.setDimse(DimseLookup.get(dimse), info);			
			trace.addDimseRQ(dimse, rq, data);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}	
	
	public static void addDimseContent(Association as, Dimse dimse, Attributes data) {
		try {
			DicomTrace trace = assureTrace(as, null);
			trace.setDimse(DimseLookup.get(dimse), null);
			trace.addDimseContent(dimse, data);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}	

	public static void addDimseRSP(Association as, Dimse dimse, Attributes cmd, Attributes data) {
		try {
			DicomTrace trace = assureTrace(as, null);
			trace.addDimseRSP(dimse, cmd, data);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}

	public static void setDimseFailed(Association as, Throwable th) {
		try {
			DicomTrace trace = assureTrace(as, null);
			trace.setError(new TraceMessage("DCM", "Dimse Failed", th.getMessage()));
			trace.addException(th);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}		
	}
	
	public static void setDimseStatus(Association as, int status, String info) {
		try {
			// Success (0) returns before any trace is created.
			if (status == Status.Success) 	
				return;
			DicomTrace trace = assureTrace(as, null);
			// Example: 0xA801 with info "X" gives "a801 - Move Destination unknown: X". The hex is
			// lowercase without leading zeros, and an unlisted code gives, for example, "c000 - ".
			String desc = Integer.toHexString(status) + " - " + resolveMeaning(status);
			if (info != null) {
				desc += ": " + info;
			}
			trace.setNotice(new TraceMessage("DCM", "Dimse Error", desc));
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}
	
	public static void setException(Association as, Throwable e) {
		try {
			DicomTrace trace = assureTrace(as, null);
			// The trace is still created when e is null, since the check comes after assureTrace.
			if (e == null)
				return;
			trace.addException(e);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}	
	
	public static void setStyUid(Association as, String styUid) {
		try {
			DicomTrace trace = assureTrace(as, null);
			// As with exceptions, a null UID still leaves a trace created for the association.
			if (styUid == null)
				return;
			trace.setStudy(styUid);
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}
	
	public static void setLogBuffer(Association as, DicomTraceLogAppender appender) {
		try {
			if (appender == null)
				return;
			// The buffer is taken first, so a trace is created only when there is log text to
			// attach. Because consuming removes the buffer, a second call for the same association
			// finds nothing.
			StringBuilder sb = appender.consumeAssociation(as);
			if (sb == null)
				return;
			DicomTrace trace = assureTrace(as, null);
			trace.setLogBuffer(sb);		
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}	
	
	public static void setAssociationRelease(Association as) {
		try {
			// Reads the trace property without creating a trace, unlike the other helpers.
			DicomTrace trace = (DicomTrace)as.getProperty(DicomTrace.class);
			IOException io = as.getException();
			if (io != null) {
				// An abort becomes a notice, and any other stored exception becomes an error. In
				// both cases the trace is then closed.
				if (io instanceof AAbort) {
					trace.setNotice(new TraceMessage("DCM", io.getClass().getSimpleName(), io.getMessage()));
				} else {
					trace.setError(new TraceMessage("DCM", io.getClass().getSimpleName(), io.getMessage()));
				}
			}
		    trace.setClosed();
		} catch (Throwable th) {
			th.printStackTrace();
		}				
	}
	
	public static void setAssociationFailed(Association as, Throwable e) {
		try {	 
			DicomTrace trace = assureTrace(as, null);
			trace.addException(e);
			// The full toString, which includes the class name, is used as the error detail.
			trace.setError(new TraceMessage("DCM", "Association Failed", e.toString()));
			trace.setClosed();			
		} catch (Throwable th) {
			th.printStackTrace();
		}		
	}

}
