/*
 * Logs a StringBuilder's text, snapshot once on first use. The level is chosen by scanning that
 * snapshot.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;
import com.dalvelia.utils.string.ChS;

public class BlobBuffer extends BlobLazy {
	protected StringBuilder sb;
	protected String search;
	
	public BlobBuffer(StringBuilder sb_, String descr) {
		super(Blob.LogType.LongText, Blob.ContentType.LogBuffer, descr);
		sb = sb_;
	}

	@Override
	protected void assureContent() {
		if (content != null) return;
		search = sb.toString();
		content = search.getBytes(ChS.UTF8);
		
	}
	
	/**
	 * Plain substring match: text containing both "ERROR" and "WARN" gives ERROR, and neither
	 * gives INFO. Appends made after the first snapshot are not seen.
	 */
	public Level getErrorLevel() {
		assureContent();
		if (search.indexOf("ERROR") >= 0) return Level.ERROR;
		if (search.indexOf("WARN") >= 0) return Level.WARN;
		return Level.INFO;
	}


}
