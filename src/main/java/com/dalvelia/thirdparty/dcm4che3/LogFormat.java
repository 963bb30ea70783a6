package com.dalvelia.thirdparty.dcm4che3;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.util.StringUtils;
import org.slf4j.Logger;

/**
 * Formats association and AE details for slf4j. Each method checks the most detailed enabled level
 * first, so one call writes at most one message.
 */
public class LogFormat 
{
	// DIMSE types
	public static final String C_ECHO  = "C-ECHO";
	public static final String C_FIND  = "C-FIND";
	public static final String C_STORE = "C-STORE";
	public static final String C_MOVE  = "C-MOVE";
	public static final String C_GET   = "C-GET";

	public static final String N_ACTION = "N-ACTION";
	public static final String N_CREATE = "N-CREATE";
	public static final String N_EVENT  = "N-EVENT";
	public static final String N_SET    = "N-SET";

	/**
	 * Log a message on the Association
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 */
	public static void logMsg(Logger log, String msg, Association as)
	{
		if (log.isDebugEnabled())
		{
			log.debug("{}: {}", toDebug(as), msg);
		}
		else if (log.isInfoEnabled())
		{
			log.info("{}: {}", toInfo(as), msg);
		}
	}

	/**
	 * Log a message on the Association
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 */
	public static void logAssoc(Logger log, String msg, Association as)
	{
		if (log.isDebugEnabled())
		{
			log.debug("{}: {}", toDebug(as), msg);
		}
		else if (log.isInfoEnabled())
		{
			log.info("{}: {}", toInfo(as), msg);
		}
	}
	
	/**
	 * Log an association request on DEBUG level
	 * 
	 * @param log
	 * @param msg
	 * @param rq
	 * @param isRequestor
	 */
	public static void logAssocRQ(Logger log, String msg, AAssociateRQ rq, boolean isRequestor)
	{
		if (log.isDebugEnabled())
		{
			// The order of the AETs follows toInfo: local AE title first, arrow from calling to
			// called.
			if (isRequestor)
				log.debug("{}->{}: {}:\n{}", rq.getCallingAET(), rq.getCalledAET(), msg, rq);
			else
				log.debug("{}<-{}: {}:\n{}", rq.getCalledAET(), rq.getCallingAET(), msg, rq);
		}
		
	}

	/**
	 * Log the association request of the Association on DEBUG level
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 */
	public static void logAssocRQ(Logger log, String msg, Association as)
	{
		if (log.isDebugEnabled())
		{
			log.debug("{}: {}:\n{}", toInfo(as), msg, as.getAAssociateRQ());
		}
	}
	
	/**
	 * Log an association accept on DEBUG level on the Association
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 * @param ac
	 */
	public static void logAssocAC(Logger log, String msg, Association as, AAssociateAC ac)
	{
		if (log.isDebugEnabled())
		{
			log.debug("{}: {}:\n{}", toInfo(as), msg, ac);
		}
	}	

	/**
	 * Log messages for a DIMSE service start
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 * @param dimse
	 * @param data
	 */
	public static void logDimseStart(Logger log, String msg, Association as, String dimse, Attributes data)
	{
		// Trace appends the full data set; debug and info log only the DIMSE name. At info level
		// only the requestor side logs starts.
		if (log.isTraceEnabled())
		{
			log.trace("{}: {} {}\n{}", toInfo(as), msg, dimse, data);
		}
		else if (log.isDebugEnabled())
		{
			log.debug("{}: {} {}", toInfo(as), msg, dimse);
		}
		else if (log.isInfoEnabled() && as.isRequestor())
		{
			log.info("{}: {} {}", toInfo(as), msg, dimse);
		}
	}
	
	/**
	 * Log messages if a DIMSE service was finished
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 * @param dimse
	 * @param cmd
	 * @param data
	 */	
	public static void logDimseEnd(Logger log, String msg, Association as, String dimse, Attributes cmd, Attributes data)
	{
		// Ends are logged only at debug or trace, and cmd is appended only at trace.
		if (log.isTraceEnabled())
		{
			log.trace("{}: {} {}\n{}", toInfo(as), msg, dimse, cmd);
		}
		else if (log.isDebugEnabled())
		{
				log.debug("{}: {} {}", toInfo(as), msg, dimse);
		}
	}

	/**
	 * Log messages if a DIMSE service was ended with an error
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 * @param dimse
	 * @param cmd
	 * @param data
	 */		
	public static void logDimseError(Logger log, String msg, Association as, String dimse, Attributes cmd, Attributes data )
	{ 
		// The message is always written at error level. The enabled level only decides whether
		// data is appended.
		if (log.isTraceEnabled())
		{
			log.error("{}: {} {}\n{}", toInfo(as), msg, dimse, data);
		}
		else if (log.isDebugEnabled())
		{
				log.error("{}: {} {}", toInfo(as), msg, dimse);
		}
		else
		{
			log.error("{}: {} {}", toInfo(as), msg, dimse);
		}
	}

	/**
	 * Log a message if an exception occurred during DIMSE service exectution.
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 * @param dimse
	 * @param th
	 */
	public static void logDimseError(Logger log, String msg, Association as, String dimse, Throwable th)
	{
		// The throwable is an extra argument beyond the placeholders, so slf4j logs it as the
		// exception with its stack trace.
		log.error("{}: {} {}", toInfo(as), msg, dimse, th);
	}

	
	/**
	 * Log a message if an association was released
	 * 
	 * @param log
	 * @param msg
	 * @param as
	 */
	public static void logAssocRelease(Logger log, String msg, Association as)
	{
		// At info level only the requestor side logs releases.
		if (log.isDebugEnabled())
		{
			log.debug("{}: {}", toInfo(as), msg);
		}
		else if (log.isInfoEnabled() && as.isRequestor())
		{
			log.info("{}: {}", toInfo(as), msg);
		}
	}
	
	/**
	 * Log a C-MOVE action the following info will be logged:
	 * AE source -> (AE destination -> MOVE AET)
	 * 
	 * @param log
	 * @param msg
	 * @param srcAE	The source AE
	 * @param dstAE The destination AE
	 * @param moveAET The temporary move AET being the storage of the destination CMove destination AE
	 */
	public static void logCMove(Logger log, String msg, ApplicationEntity srcAE, ApplicationEntity dstAE, String moveAET)
	{
		logCMove(log, msg, srcAE, dstAE, moveAET, null);
	}	
	
	/**
	 * Log a C-MOVE action the following info will be logged:
	 * MOVE AE source (C-MOVE AE source) -> MOVE destination(C-Move Destination AET)
	 * 
	 * @param log
	 * @param msg
	 * @param srcAE	The source AE
	 * @param dstAE The destination AE
	 * @param moveAET The temporary move AET being the storage of the destination CMove destination AE
	 * @param clgAet If the C-MOVE was a step in a collaboration this shows who the original C-MOVE originator was.
	 */	
	public static void logCMove(Logger log, String msg, ApplicationEntity srcAE, ApplicationEntity dstAE, String moveAET, String clgAet)
	{
	    if (log.isDebugEnabled())
	    	log.debug("{} C-MOVE {} -> ({} -> {})",msg, (clgAet != null) ? clgAet+"("+toDebug(srcAE)+")" :  toDebug(srcAE), toDebug(dstAE), moveAET);
	    else if (log.isInfoEnabled())
	    	log.info( "{} C-MOVE {} -> ({} -> {})",msg, (clgAet != null) ? clgAet+"("+toInfo(srcAE)+")" : toInfo(srcAE), toInfo(dstAE), moveAET);
	}
	
	
	/**
	 * Log a C-FIND action the following info will be logged:
	 * AE source -> AE destination
	 * 
	 * @param log
	 * @param msg
	 * @param srcAE	The source AE
	 * @param dstAE The destination AE
	 */
	public static void logCFind(Logger log, String msg, ApplicationEntity  srcAE, ApplicationEntity  dstAE)
	{
		logCFind(log, msg, srcAE, dstAE, null);
	}
	
	/**
	 * Log a C-FIND action the following info will be logged:
	 * CFind source from (if for C-MOVE) (C-MOVE AE) -> AE destination
	 * 
	 * @param log
	 * @param msg
	 * @param srcAE	The source AE
	 * @param dstAE The destination AE
	 * @param clgAet The original calling AET, if known
	 */
	public static void logCFind(Logger log, String msg, ApplicationEntity  srcAE, ApplicationEntity  dstAE, String clgAet)
	{
	    if (log.isDebugEnabled())
	    	log.debug("{} C-FIND {} -> {}", msg, (clgAet != null) ? clgAet+"("+toDebug(srcAE)+")" : toDebug(srcAE), toDebug(dstAE));
	    else if (log.isInfoEnabled())
	    	log.info( "{} C-FIND {} -> {}", msg, (clgAet != null) ? clgAet+"("+toInfo(srcAE)+")" : toInfo(srcAE), toInfo(dstAE));
	}
	
	
	/**
	 * Standard info string for an association.
	 * The string has the following format
	 * {callingAET}->{calledAET}({serialNumber})
	 * callingAET = System that initiated the association, calledAET = System receveing the association.
	 * 
	 * Used for info logging.
	 * 
	 * @param as
	 */
	public static String toInfo(Association as)
	{
		// Null gives the text "null", so callers need no null check of their own.
		if (as == null)
			return "null";
		
		// The local AE title always comes first, and the arrow points from calling to called.
		// Requestor gives "A->B(3)", acceptor gives "B<-A(3)".
		if (as.isRequestor())
			return as.getCallingAET() + "->" + as.getCalledAET() + "(" + as.getSerialNo() + ")";
		else
			return as.getCalledAET() + "<-" + as.getCallingAET() + "(" + as.getSerialNo() + ")";
	}
	
	/**
	 * Association info string for debug/trace logging.
	 * More detailed than the standard info string.
	 * 
	 * @param as
	 */
	protected static String toDebug(Association as)
	{
		if (as == null)
			return "null";
		
		// Needs the association's socket. The requestor shows the remote port, the acceptor its
		// local port.
		if (as.isRequestor())
			return as.getCallingAET() + "->" + as.getCalledAET() + "@" + as.getRemoteHostName()  + ":" + as.getSocket().getPort() + "(" + as.getSerialNo() + ")";
		else
			return as.getCalledAET() + ":" +as.getSocket().getLocalPort() + "<-" + as.getCallingAET() + "@" + as.getRemoteHostName() + "(" + as.getSerialNo() + ")";
	}
	
	/**
	 * AE Info string returns the AE Title 
	 * 
	 * @param ae
	 */
	protected static String toInfo(ApplicationEntity ae)
	{
		if (ae == null)
			return "null";
		
		return ae.getAETitle();
	}
	
	/**
	 * AE debug string that contains a bit more info than the info format
	 * 
	 * @param ae
	 */
	protected static String toDebug(ApplicationEntity ae)
	{
		if (ae == null)
			return "null";
		
		// Needs the AE to have a device.
		return ae.getAETitle() + " on " + ae.getDevice().getDeviceName();
	}
	
    /**
     * Returns a multi line string with AE details.
     * @param ae
     */
    public static String detail(ApplicationEntity ae)
    {
    	if ( ae == null)
    		return "null";
    	
    	StringBuilder sb = new StringBuilder();
        String indent = "  ";
        
        StringUtils.appendLine(sb, "", "ApplicationEntity[title: ", ae.getAETitle());
        StringUtils.appendLine(sb, indent, "desc:      ", ae.getDescription());
        StringUtils.appendLine(sb, indent, "acceptor:  ", ae.isAssociationAcceptor());
        StringUtils.appendLine(sb, indent, "initiator: ", ae.isAssociationInitiator());
        StringUtils.appendLine(sb, indent, "installed: ", ae.getInstalled());
        // Each connection is appended by promptTo, and a line separator is added after it.
        for (Connection conn : ae.getConnections())
            conn.promptTo(sb, indent).append(StringUtils.LINE_SEPARATOR);
        
        return sb.toString();
    }
    
}
