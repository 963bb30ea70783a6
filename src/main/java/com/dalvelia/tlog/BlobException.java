/*
 * Logs a Throwable's stack trace, printed once on first use into an in-memory buffer, and always
 * reports ERROR.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class BlobException extends BlobLazy {
	protected Throwable e;
	
	public BlobException(Throwable e_, String descr) {
		super(Blob.LogType.Exception, Blob.ContentType.String, descr);
		e = e_;
	}

	@Override
	protected void assureContent() {
		if (content != null) return;
		// 512 is only the starting size; the buffer grows for longer traces, and PrintStream
		// encodes with the platform default charset.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(512);
		e.printStackTrace(new PrintStream(bOut));
		content = bOut.toByteArray();
	}
	
	public Level getErrorLevel() {
		return Level.ERROR;
	}
}
