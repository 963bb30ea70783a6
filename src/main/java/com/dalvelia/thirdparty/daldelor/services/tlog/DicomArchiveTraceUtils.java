/*
 * Attaches a mandant to an association's DICOM trace as a one-element JSON array of rules; the
 * trace is ensured before the null check, so it exists even when the mandant is null.
 */
package com.dalvelia.thirdparty.daldelor.services.tlog;

import com.dalvelia.arc.handler.monitor.DicomTrace;
import com.dalvelia.arc.handler.monitor.DicomTraceUtils;

import org.dcm4che3.net.Association;
import org.json.JSONArray;

public class DicomArchiveTraceUtils {
	
	public static void setMandant(Association as, String mandant) {
		try { 
			DicomTrace trace = DicomTraceUtils.assureTrace(as, null);
			if ( mandant == null ) return;
			JSONArray arr = new JSONArray();
			arr.put(mandant);
			trace.setRules(arr);
        }catch (Throwable th) {
        	th.printStackTrace();
        }
	}
}
