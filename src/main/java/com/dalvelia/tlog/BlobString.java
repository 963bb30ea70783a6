/*
 * Logs a fixed string as UTF-8 bytes encoded once on first use, with a level chosen by the caller.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;
import com.dalvelia.utils.string.ChS;

public class BlobString extends BlobLazy {
	protected String s;
	protected Level lvl;
	
	public BlobString(String s_, String descr, Level errorLevel) {
		super(Blob.LogType.LongText, Blob.ContentType.String, descr);
		s = s_;
		// A null level becomes UNKNOWN, so getErrorLevel never returns null.
		lvl = errorLevel != null ? errorLevel : Level.UNKNOWN;
	}

	@Override
	protected void assureContent() {
		if (content != null) return;
		content = s.getBytes(ChS.UTF8);
		
	}
	
	@Override
	public Level getErrorLevel() {
		return lvl;
	}
}
