/*
 * Singleton entry point that hands a transaction's metadata and blobs to the PublisherRegistry
 * singleton with conversion on. Publishing is queued, so the blobs may be read later on another
 * thread.
 */
package com.dalvelia.tlog;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TLog {
	private final static Logger Log = LoggerFactory.getLogger(TLog.class);
	public final static TLog instance = new TLog();
	public static TLog getInstance() { return instance; } 
	
	private TLog() {
		if (Log.isDebugEnabled()) Log.debug("TLog instance created: "+ hashCode());
	}

	public void publish(JSONObject meta, List<Blob> blobs) {
		PublisherRegistry.getInstance().publishTransaction(meta, blobs);
	}
}
