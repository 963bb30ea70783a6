/*
 * Records KOS handler processing as a HandlerTrace. The static helpers write into a caller-owned
 * JSONObject: an action under "act", and counters under "ops" and "err". Each counter is keyed by
 * the string passed in. The instance methods add a category, a rule and blobs for XDS query
 * requests, query results and the KOS object. The series constants are the operation keys that the
 * merging rules count.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.common.HandlerTrace;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.tlog.BlobDicom;
import com.dalvelia.tlog.BlobString;
import com.dalvelia.tlog.level.Level;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class KosHandlerTrace extends HandlerTrace {

	/**
	 * Action values that setAction stores under "act".
	 */
	public static final String NoAction = "No action";
	public static final String NoActionPatReass = "No action (PatReassignment)";
	public static final String Created = "KOS created";
	public static final String Updated = "KOS updated";
	public static final String Deleted = "KOS deleted";
	public static final String DeletedPatReass = "KOS deleted (PatReassignment)";
	public static final String IOCMCreated = "IOCM created";

	/**
	 * Per-series operation keys that the merging rules count under "ops".
	 */
	public static final String NewSeries = "new";
	public static final String UpdSeriesNoChange = "updNop";
	public static final String UpdSeriesModified = "updMod";
	public static final String AddSeries = "add";
	public static final String KeepSeriesMissing = "keepMissing";
	public static final String KeepSeriesNotArch = "keepNotArch";
	public static final String RemovedSeries = "del";

	/**
	 * Overwrites any earlier action, so only the last call is kept.
	 */
	public static void setAction(JSONObject info, String action) {
		info.put("act", action);
	}

	/**
	 * A null info is ignored, so callers can run without a trace object. The "ops" object is
	 * created on first use, e.g. two calls with "add" give {"ops":{"add":2}}.
	 */
	public static void addOperation(JSONObject info, String operation) {
		if(info == null) {
			return;
		}

		JSONObject ops = info.optJSONObject("ops");
		if(ops == null) {
			info.put("ops", ops = new JSONObject());
		}

		int count = ops.optInt(operation, 0);
		ops.put(operation, ++count);
	}

	/**
	 * Adds one count for each referenced series across every study in the evidence sequence, e.g.
	 * two studies with 3 and 1 series add 4. Each study item is expected to carry a
	 * ReferencedSeriesSequence.
	 */
	public static void addOperation(JSONObject info, String operation, Attributes kos) {
		if(info == null) {
			return;
		}

		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		for(int st = 0; st < refStys.size(); st++) {
			Attributes refSty = refStys.get(st);

			Sequence refSers = refSty.getSequence(Tag.ReferencedSeriesSequence);
			for(int se = 0; se < refSers.size(); se++) {
				addOperation(info, operation);
			}
		}
	}

	/**
	 * Uses the same counting scheme as addOperation, but under the "err" key.
	 */
	public static void addDcmError(JSONObject info, String error) {
		if(info == null) {
			return;
		}

		JSONObject err = info.optJSONObject("err");
		if(err == null) {
			info.put("err", err = new JSONObject());
		}

		int count = err.optInt(error, 0);
		err.put(error, ++count);
	}

	/**********************************************************************************
	 * HandlerTrace for xds am / kos handlers
	 **********************************************************************************/
	public KosHandlerTrace(String cat) {
		// The current time is taken as the trace start. The category goes into the inherited
		// content object.
		super(System.currentTimeMillis());
		this.content.put("cat", cat);
	}

	/**
	 * Replaces any previous "rls" entry with a one-element array.
	 */
	public void setRule(String rule) {
		JSONArray rules = new JSONArray();
		rules.put(rule);
		this.content.put("rls", rules);
	}

	public void addXdsQryRes(XdsQueryResult[] xdsQryRes) {
		if(xdsQryRes == null) {
			return;
		}

		// If more than one result comes back, every result blob is marked ERROR; a single result
		// is marked INFO.
		Level lvl = (xdsQryRes.length > 1 ? Level.ERROR : Level.INFO);

		for(int i = 0; i < xdsQryRes.length; i++) {
			addBinaries(new BlobString(xdsQryRes[i].toString(), "XDSQueryResult", lvl));
		}
	}

	public void addXdsQryReq(List<String> xdsQryReqs) {
		if(xdsQryReqs == null) {
			return;
		}

		for(int i = 0; i < xdsQryReqs.size(); i++) {
			addBinaries(new BlobString(xdsQryReqs.get(i), "XDSQueryReq", Level.UNKNOWN));
		}
	}

	public void addXdsKos(Attributes kos) {
		if(kos == null) {
			return;
		}
		addBinaries(new BlobDicom(kos, "XDS-KOS"));
	}
}
