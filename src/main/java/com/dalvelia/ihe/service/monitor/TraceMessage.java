/*
 * Holds a message's type, label and reason, rendered as a small JSON object that Trace stores
 * under its msg key.
 */
package com.dalvelia.ihe.service.monitor;

import org.json.JSONObject;

public class TraceMessage {
	
	public final static String Network						= "NET" ;
	public final static String Dicom						= "DCM" ;
	public final static String Application					= "APP" ;
	
	protected String type ;
	protected String label ;
	protected String reason ;
	
	public TraceMessage(String type, String label, String reason) {
		this.type = type ;
		this.label = label ;
		this.reason = reason ;
	}
	
	/**
	 * Builds a fresh object on each call with keys t, l and r; org.json's put drops any key whose
	 * value is null.
	 */
	public JSONObject asJson() {
		JSONObject content = new JSONObject() ;
		content.put("t", type) ;
		content.put("l", label) ;
		content.put("r", reason) ;
		return content ;
	}
}
