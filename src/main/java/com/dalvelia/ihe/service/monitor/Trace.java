package com.dalvelia.ihe.service.monitor;

import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.BlobBuffer;
import com.dalvelia.tlog.BlobException;
import com.dalvelia.tlog.TLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trace {
	public final static String InBound						= "IN" ;
	public final static String OutBound						= "OUT" ;
	public final static String Unknown						= "UNK" ;
	
	protected final static DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss,SSS") ;
	
	protected long beg = -1 ;
	protected long end = -1 ;
	/**
	 * Lower means more severe. Setters only lower it through Math.min, so error (3) outranks warn
	 * (4) and notice (5), and 6 is the default.
	 */
	protected int lvl = 6 ;
	protected JSONObject content = new JSONObject() ;
	protected List<Blob> binaries = new LinkedList<Blob>() ;
	
	
	//--------------------------------------------//
	// CONSTRUCTOR //
	///////////////
	
	public Trace(long beg) {
		this.beg = beg ;
		content.put("beg", beg) ;
		content.put("cre", System.currentTimeMillis()) ;
		// Keep in step with the initial value of lvl.
		content.put("lvl", 6) ;
	}
	
	
	//--------------------------------------------//
	// GETTERS AND SETTERS //
	///////////////////////
	
	void setId(long id) {
		content.put("id", id) ;
	}
	
	/**
	 * Sets the category of the operation. */
	public void setCategory(String cat) {
		content.put("cat", cat) ;
	}
	
	/**
	 * Sets stuff related to the network raw connection. The field for port changes meaning regarding the 
	 * value for inboud or outboud mode, should be the LOCAL port for inboud and the REMOTE port otherwise. */
	public void setNetwork(String mode, Socket socket, boolean tls) {
		if (mode != null) content.put("mod", mode) ;
		
		SocketAddress rAddr = socket.getRemoteSocketAddress() ;
		// A socket with no InetSocketAddress remote records only the mode.
		if (!(rAddr instanceof InetSocketAddress)) return ;
		
		InetSocketAddress inet	= (InetSocketAddress) rAddr ;
		String host				= inet.getAddress().getHostAddress() ;
		int port				= inet.getPort() ;
		
		boolean in = InBound.equals(mode) ;
				
		// Inbound records only the remote host; outbound records host:port.
		String con = in ? host : host + ":" + port ;
		content.put("con", con) ;
		content.put("tls", tls ? "S" : "U") ;
		if (in) {
			SocketAddress laddr = socket.getLocalSocketAddress() ;
			// The local port is stored under prt only for inbound connections.
			if (laddr instanceof InetSocketAddress)
				content.put("prt", ((InetSocketAddress) laddr).getPort()) ;
		}
	}

	/**
	 * Sets stuff related to the network raw connection */
	public void setNetwork(String mode, String host, int port, boolean tls, int lPort) {
		// Unlike the socket overload, this stores mode even when it is null; lPort is used only
		// for inbound.
		content.put("mod", mode) ;
		
		boolean in = InBound.equals(mode) ;
				
		String con = in ? host : host + ":" + port ;
		content.put("con", con) ;
		content.put("tls", tls ? "S" : "U") ;
		if (in) {
			content.put("prt", lPort) ;
		}
	}

	/**
	 * Sets the calling/called AE titles of the operation */
	public void setAssociation(String callingAET, String calledAET) {
		content.put("cin", callingAET) ;
		content.put("ced", calledAET) ;
	}
	
	/**
	 * Sets the study uid related to the operation */
	public void setStudy(String styUid) {
		content.put("sty", styUid) ;
	}
	
	/**
	 * Sets the patient id related to the dicom operation */
	public void setPatId(String pid) {
		content.put("pid", pid) ;
	}
	
	/**
	 * Returns the patient id related to the dicom operation, or null if patient not set */
	public String getPatId() {
		return content.optString("pid", null) ;
	}
	
	/**
	 * Sets the action performed by the operation */
	public void setAction(String action) {
		content.put("dms", action) ;
	}
	
	/**
	 * Sets the actor that has processed the operation */
	public void setActor(String actor) {
		// Replaces any previous actor; the array always holds exactly one entry.
		JSONArray rules = new JSONArray() ;
		rules.put(actor) ;
		content.put("rls", rules) ;
	}
	
	
	//--------------------------------------------//
	// BINARY OBJETCS SETTERS //
	//////////////////////////
	
	/**
	 * Attaches the log buffer as a blob, published together with the trace when it is closed */
	public void setLogBuffer(StringBuilder sb) {
		binaries.add(new BlobBuffer(sb, "LogBuffer")) ;
	}
	
	/**
	 * Attaches the exception as a blob, published together with the trace when it is closed, and raises 
	 * the trace level to error */
	public void addException(Throwable e) {
		binaries.add(new BlobException(e, e.getClass().getSimpleName())) ;
		// Exceptions count as error level, the same as setError.
		lvl = Math.min(3, lvl) ;
		content.put("lvl", lvl) ;
	}
	
	//--------------------------------------------//
	// TRACE MESSAGE SETTERS //
	/////////////////////////
	
	/**
	 * Sets a trace message */
	public void setNotice(TraceMessage msg) {
		// Each message setter replaces the previous msg. Because the level never rises, a notice
		// after an error keeps level 3.
		content.put("msg", msg.asJson()) ;
		lvl = Math.min(5, lvl) ;
		content.put("lvl", lvl) ;
	}
	
	/**
	 * Sets a trace message */
	public void setWarn(TraceMessage msg) {
		content.put("msg", msg.asJson()) ;
		lvl = Math.min(4, lvl) ;
		content.put("lvl", lvl) ;
	}
	
	/**
	 * Sets a trace message */
	public void setError(TraceMessage msg) {
		content.put("msg", msg.asJson()) ;
		lvl = Math.min(3, lvl) ;
		content.put("lvl", lvl) ;
	}

	
	//--------------------------------------------//
	// TRACE READY //
	///////////////
	
	/**
	 * Adds an end time to trace's content and publishes the trace with its blobs */
	public void setClosed() {
		end = System.currentTimeMillis() ;
		content.put("end", end) ;
		
		// Publishes the content together with all attached blobs.
		TLog.getInstance().publish(content, binaries) ;
		// After closing, setLogBuffer, addException and addBinaries throw NullPointerException, so
		// attach blobs before this call.
		binaries = null ;
	}
	
	
	//--------------------------------------------//
	// CONTENT POLLING //
	///////////////////
	
	public JSONObject asJson() { return content ; }

	protected int numBinaries = 0 ;
	protected static final int MaxBinaries = 10000 ;
	protected void addBinaries(Blob b) {
		// Keeps up to 10000 blobs. The 10001st call adds one overflow marker, and later calls only
		// bump the counter. Blobs from setLogBuffer and addException are not counted.
		if (numBinaries < MaxBinaries)
			binaries.add(b) ;
		else if (numBinaries == MaxBinaries)
			binaries.add(new BlobBuffer(new StringBuilder("Ignoring more header information in this session."), "Overflow")) ;
		numBinaries ++ ;
	}
}
