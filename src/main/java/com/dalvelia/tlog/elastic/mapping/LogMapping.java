/*
 * Turns one flat JSON log record into a JSON array of {"k": name, "v": value} entries. For each
 * key present in the record it looks up a Mapper in a static registry that is filled once at class
 * load. Keys without a registered mapper fall to a default that emits nothing, so they are
 * dropped. Each mapper receives the whole record, so several of them read sibling keys and emit
 * more than one entry or derived values such as a duration or host strings. copy skips the
 * registry and emits every key unchanged.
 */
package com.dalvelia.tlog.elastic.mapping;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogMapping {
	
	
	/**
	 * Keyed by each mapper's source key; registering a second mapper with the same key would
	 * replace the first.
	 */
	protected static Map<String, Mapper> mapping = new HashMap<>();
	protected static Mapper def = new NoopMapper();
	/**
	 * Shared by all callers, so every use goes through toTLSDate, which locks on it because
	 * SimpleDateFormat is not thread-safe.
	 */
	protected final static DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	

	static {
		// IdMapper and ConnMapper resolve the local host in their field initialisers, so those
		// lookups run here, during class initialisation.
		addMapper(new IdMapper ("id", "ID"));
		addMapper(new DateMapper ("beg", "CD"));
		// Besides SD, this also emits DUR from the raw beg and end values of the same record.
		addMapper(new EndMapper("end", "SD"));
		addMapper(new CopyMapper ("dms", "ACTI"));
		
		addMapper(new DevsMapper ("cat", "DEV"));
		addMapper(new RuleMapper ("rls", "ACT"));
		addMapper(new AciMapper ("mod", "ACI"));
		addMapper(new LvlMapper ("lvl", "LV"));
		
		addMapper(new CopyMapper ("cin", "clgAET"));
		addMapper(new CopyMapper ("ced", "cldAET"));
		addMapper(new CopyMapper ("mov", "movAET"));
		// Registered under con but emits both RHO and IHO, and it also reads mod, cin, ced and
		// prt.
		addMapper(new ConnMapper ("con", "RHO"));
		
		addMapper(new ErrMapper("msg", "ERRM"));
		// One value is written under three names. IDI is also written by IdMapper and by the pid
		// mapper, so a record carrying id, sty and pid yields three IDI entries.
		addMapper(new CopyMapper("sty", "STYUID", new String[] {"CTXID", "IDI"}));
		addMapper(new CopyMapper("pid", "PID", new String[] {"IDI"}));
	}
	
	
	/**
	 * A JSONObject with exactly two keys: k for the target name and v for the value. All mapped
	 * and copied output is made of these.
	 */
	protected static class MappingEntry extends JSONObject {
		public MappingEntry(String key, Object val) {
			put("k", key);
			put("v", val);
		}
	}


	protected static void addMapper(Mapper mapper) {
		mapping.put(mapper.getKey(), mapper);
	}
	
	
	/**
	 * Never returns null, so convert can call map on the result directly.
	 */
	protected static Mapper getMapper(String key) {
		Mapper mapper = mapping.get(key);
		if (mapper != null) {
			return mapper;
		}
		return def;
	}


	/**
	 * A mapper is only called for a key the record contains. Many mappers also read other keys
	 * with get-style calls that throw JSONException when those keys are absent, and such an
	 * exception propagates out of convert.
	 */
	public static JSONArray convert(JSONObject in) {
		JSONArray out = new JSONArray();
		for (Iterator<String> itr = in.keys(); itr.hasNext();) {
			getMapper(itr.next()).map(in, out);
		}
		return out;
	}
	
	
	/**
	 * Keeps original key names and values; nothing is renamed or derived.
	 */
	public static JSONArray copy(JSONObject in) {
		JSONArray out = new JSONArray();
		for (Iterator<String> itr = in.keys(); itr.hasNext();) {
			String k = itr.next();
			out.put(new MappingEntry(k, in.get(k)));
		}
		return out;
	}


	public static class Mapper {
		protected String sKey;
		protected String dKey;
		public Mapper(String sKey, String dKey) {
			this.sKey = sKey;
			this.dKey = dKey;
		}
		public String getKey() {
			return sKey;
		}
		/**
		 * Emits nothing by default; subclasses override this to append entries to out.
		 */
		public void map(JSONObject in, JSONArray out) {}
	}
	
	
	public static class NoopMapper extends Mapper {
		public NoopMapper() {
			// Null keys cause no lookup problem because this instance is only returned as the
			// fallback and is never registered.
			super(null, null);
		}
	}
	
	
	public static class CopyMapper extends Mapper {

		protected String[] dKeys = null;
		
		public CopyMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		

		public CopyMapper(String sKey, String dKey, String[] dKeys) {
			super(sKey, dKey);
			this.dKeys = dKeys;
		}

		@Override
		public void map(JSONObject in, JSONArray out) {
			// Reached through convert only for a key the record has, so get finds a value here.
			Object val = in.get(sKey);
			out.put(new MappingEntry(dKey, val));
			if (dKeys != null) {
				for (int i=0; i<dKeys.length; i++) {
					out.put(new MappingEntry(dKeys[i], val));
				}
			}
		}
	}
	
	
	/**
	 * Falls back to the numeric local address, and then to the literal unknown.
	 */
	private static String resolveHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ue1) {
			return resolveHostAddress();
		}
	}
	
	private static String resolveHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ue2) {
			return "unknown";
		}
	}

	
	
	public static class IdMapper extends Mapper {

		/**
		 * Resolved once per mapper instance at construction, not once per record.
		 */
		protected String hostName = resolveHostName();
		
		public IdMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}

		@Override
		public void map(JSONObject in, JSONArray out) {
			// Example: host h1, cre 123 and id 7 give h1_123_0007, and the same string goes to ID
			// and to IDI. Ids wider than four digits are not cut.
			int id = in.getInt("id");
			String val = hostName
							+ "_" + in.getLong("cre")
							+ "_" + String.format("%04d", id); 
			out.put(new MappingEntry(dKey, val));
			out.put(new MappingEntry("IDI", val));
		}
	}
	
	
	/**
	 * Zero or negative means the current time. The result is the local-time date written as the 17
	 * digits yyyyMMddHHmmssSSS and parsed back as a long, so numeric order matches time order and
	 * the value fits in a long.
	 */
	public static long toTLSDate(long dateL) {
		Date dateD = (dateL > 0)? new Date(dateL) : new Date();
		String dateS = null;
		synchronized (df) {
			dateS = df.format(dateD);
		}
		return Long.parseLong(dateS);
	}
	
	
	
	public static class DateMapper extends Mapper {
		
		public DateMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}

		@Override
		public void map(JSONObject in, JSONArray out) {
			// A missing key reads as -1, so the entry then holds the time of mapping instead of
			// the record's own time.
			long dateL = in.optLong(sKey, -1);
			out.put(new MappingEntry(dKey, toTLSDate(dateL)));
		}
	}
	
	
	public static class EndMapper extends DateMapper {
		
		public EndMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}

		@Override
		public void map(JSONObject in, JSONArray out) {
			super.map(in, out);
			// Uses the raw input values, not the formatted ones, so DUR is in the record's own
			// units. It reads fixed keys rather than sKey and is skipped when either key is
			// missing.
			long dateB = in.optLong("beg", -1);
			long dateE = in.optLong("end", -1);
			if (dateB != -1 && dateE != -1) {
				out.put(new MappingEntry("DUR", (dateE-dateB)));
			}
		}
	}
	
	
	public static class AciMapper extends Mapper {
		public AciMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		@Override
		public void map(JSONObject in, JSONArray out) {
			String mod = in.getString(sKey);
			// Only the exact string OUT yields SCU; IN, or any other value, yields SCP.
			out.put(new MappingEntry(dKey, ("OUT".equals(mod)? "SCU" : "SCP")));
		}
	}
	
	
	public static class RuleMapper extends Mapper {
		public RuleMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		@Override
		public void map(JSONObject in, JSONArray out) {
			JSONArray sVals = in.getJSONArray(sKey);
			// Example: ["a","b","c"] becomes "a, b, c"; an empty array gives an empty string.
			String val = (sVals.length() > 0? sVals.getString(0) : "");
			for (int i=1; i<sVals.length(); i++) {
				val += ", " + sVals.getString(i);
			}
			out.put(new MappingEntry(dKey, val));
		}
	}
	
	
	public static class DevsMapper extends Mapper {
		public DevsMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		@Override
		public void map(JSONObject in, JSONArray out) {
			// Both lookups use the same category codes, so an unlisted code gives Unknown in both
			// DEV and TYP.
			String cat = in.getString(sKey);
			out.put(new MappingEntry(dKey, lookupDevice(cat)));
			out.put(new MappingEntry("TYP", lookupType(cat)));
		}
		private String lookupDevice(String cat) {
			switch (cat) {
				case "COM" : return "DICOM Proxy";
				case "KOS" : return "KOS Registration Handler";
				case "IAN" : return "IAN Handler";
				case "ARC" : return "DICOM Archive";
				case "FWD" : return "Store Forward Handler";
				case "MOV" : return "Wado Move";
				default : return "Unknown";
			}
		}
		private String lookupType(String cat) {
			switch (cat) {
				case "COM" : return "DICOM";
				case "KOS" : return "DICOM";
				case "IAN" : return "DICOM";
				case "ARC" : return "DICOM";
				case "FWD" : return "DICOM";
				case "MOV" : return "DICOM";
				default : return "Unknown";
			}
		}
	}
	
	
	public static class LvlMapper extends Mapper {

		public LvlMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}

		@Override
		public void map(JSONObject in, JSONArray out) {
			int lvl = in.getInt(sKey);
			out.put(new MappingEntry(dKey, lvl));
			// Addition binds tighter than shift, so this is 1 << (lvl + 1): level 0 gives 2 and
			// level 2 gives 8. Java masks the shift distance to five bits, so level 30 gives a
			// negative number and level 31 gives 1.
			out.put(new MappingEntry("LN", Integer.toString((1 << lvl + 1))));
		}
	}
	
	
	
	public static class ErrMapper extends Mapper {
		public ErrMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		@Override
		public void map(JSONObject in, JSONArray out) {
			// A missing key or a non-object value emits no entry at all.
			JSONObject errMsg = in.optJSONObject(sKey);
			if (errMsg == null) {
				return;
			}
			// An absent l or r becomes an empty string, so {"l":"x"} gives "x - ".
			out.put(new MappingEntry(dKey, errMsg.optString("l") + " - " + errMsg.optString("r")));
		}

	}
	
	
	public static class ConnMapper extends Mapper {

		/**
		 * The local IP address, resolved once.
		 */
		protected String hostAddress = resolveHostAddress();

		public ConnMapper(String sKey, String dKey) {
			super(sKey, dKey);
		}
		@Override
		public void map(JSONObject in, JSONArray out) {
			String mode = in.getString("mod");
			String cin = in.optString("cin");
			String ced = in.optString("ced");
			String init = null;
			String resp = null;
			
			// The mode decides which side is local. For IN, the remote host from sKey is the
			// initiator and the local address with port prt is the responder. Any other mode makes
			// the local address the initiator and the remote host the responder, with no port.
			// Example: mode IN, cin A, ced B, con h2 and prt 104 give IHO A@h2 and RHO B@<local
			// address>:104. optString yields an empty string for an absent cin or ced, which drops
			// that prefix.
			if ("IN".equals(mode)) {
					init = (cin != null && !cin.isEmpty()? cin + "@" : "") + in.getString(sKey);
					resp = (ced != null && !ced.isEmpty()? ced + "@" : "") + hostAddress + ":" + in.getInt("prt");
			} else {
				init = (cin != null && !cin.isEmpty()? cin + "@" : "") + hostAddress;
				resp = (ced != null && !ced.isEmpty()? ced + "@" : "") + in.getString(sKey);
			}
			
			out.put(new MappingEntry("RHO", resp));
			out.put(new MappingEntry("IHO", init));
		}
		
	}


}
