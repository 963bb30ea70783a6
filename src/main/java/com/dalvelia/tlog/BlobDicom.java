/*
 * Logs a dcm4che attribute set as UTF-8 text, rendered once on first use with no item limit and a
 * 120-column width. The log level is mapped from its Status tag.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;
import com.dalvelia.utils.string.ChS;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Status;

public class BlobDicom extends BlobLazy {
	protected Attributes dcm;
	
	public BlobDicom(Attributes dcm_, String descr) {
		super(Blob.LogType.Content, Blob.ContentType.String, descr);
		dcm = dcm_;
	}

	@Override
	protected void assureContent() {
		if (content != null) return; 
		content = dcm.toString(Integer.MAX_VALUE, 120).getBytes(ChS.UTF8);
	}
	
	/**
	 * Order matters here: success and pending statuses return INFO before the cancel check and the
	 * NOTICE fallback are reached.
	 */
	public Level getErrorLevel() {
		int status = dcm.getInt(Tag.Status, -1);
		if (Status.Success == status) return Level.INFO; 
		if (Status.isPending(status)) return Level.INFO;
		if (0xfe00 == status) return Level.NOTICE; // Cancel
		if (-1 == status) return Level.UNKNOWN;
		return Level.NOTICE;
	}
}
