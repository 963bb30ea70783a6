/*
 * Stand-in for the IHE actors' client library: the document entries of an XDS registry and
 * repository folder. registry.json holds {"repositoryUniqueId", "entries": [entry, ...]}, each entry
 * the metadata of one document (see the README) and "file", the document's bytes in the folder.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;

import org.json.JSONArray;
import org.json.JSONObject;

public class XdsEntries {

	public static final String RegistryFile = "registry.json";

	/** Callers that change the entries hold this class's lock from load to save. */
	public static synchronized JSONObject load(IheServer server) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		JSONObject reg = server.readJson(RegistryFile);
		if (!reg.has("entries")) reg.put("entries", new JSONArray());
		return reg;
	}

	public static synchronized void save(IheServer server, JSONObject reg) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		server.writeJson(RegistryFile, reg);
	}

	public static JSONObject find(JSONObject reg, String key, String value) {
		for (Object o : reg.getJSONArray("entries"))
			if (value != null && value.equals(((JSONObject) o).optString(key, null))) return (JSONObject) o;
		return null;
	}

	/** "Approved" or "Deprecated", also of a status written in full (urn:...:StatusType:Approved). */
	public static String status(JSONObject entry) {
		String s = entry.optString("status", "");
		return s.substring(s.lastIndexOf(':') + 1);
	}

	/** Two CX patient ids with the same id and domain (assigning authority OID). */
	public static boolean samePatient(String cx1, String cx2) {
		return cx1 != null && cx2 != null && key(cx1).equals(key(cx2));
	}

	protected static String key(String cx) {
		String[] c = cx.split("\\^", -1);
		String[] hd = c.length > 3 ? c[3].split("&", -1) : new String[0];
		return c[0] + "|" + (hd.length > 1 ? hd[1] : "");
	}
}
