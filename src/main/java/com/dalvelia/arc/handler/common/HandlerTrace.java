/*
 * Extends the monitoring trace with a study UID, an info object and task JSON attachments. The
 * attachment's error level comes from its "sta" field via SpoolStatus.
 */
package com.dalvelia.arc.handler.common;

import com.dalvelia.ihe.service.monitor.Trace;
import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.BlobLazy;
import com.dalvelia.tlog.level.Level;
import com.dalvelia.utils.string.ChS;

import org.json.JSONObject;

public class HandlerTrace extends Trace {

	public HandlerTrace(long beg) {
		super(beg);
	}

	public void setSty(String styUid) {
		content.put("sty", styUid);
	}

	public void setInfo(JSONObject info) {
		content.put("inf", info);
	}

	protected static class BlobTaskJson extends BlobLazy {

		protected JSONObject jsn;

		public BlobTaskJson(JSONObject jsn, String descr) {
			super(Blob.LogType.Content, Blob.ContentType.String, descr);
			this.jsn = jsn;
		}

		@Override
		protected void assureContent() {
			// Serializes only once; later calls reuse the cached bytes.
			if (content != null) {
				return;
			}
			// Pretty-printed with two-space indentation and encoded as UTF-8.
			content = jsn.toString(2).getBytes(ChS.UTF8);
		}

		@Override
		public Level getErrorLevel() {

			String sta = jsn.optString("sta", null);
			// A task without a "sta" field gets UNKNOWN rather than a guessed level.
			if (sta == null) {
				return Level.UNKNOWN;
			}

			SpoolStatus status = SpoolStatus.fromString(sta);
			switch(status) {
			case Spool:
			case Success:
				return Level.INFO;
			case Notice:
				return Level.NOTICE;
			case Warning:
				return Level.WARN;
			case Failed:
				return Level.ERROR;
			case Severe:
			case Error:
				return Level.CRITICAL;
			default:
				return Level.UNKNOWN;
			}
		}

	}

	public void addTaskFile(JSONObject task) {
		// A null task adds no attachment instead of failing.
		if (task ==  null) {
			return;
		}
		addBinaries(new BlobTaskJson(task, "Task"));
	}

}
