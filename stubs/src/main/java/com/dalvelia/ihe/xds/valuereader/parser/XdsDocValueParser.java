/*
 * Stand-in for the IHE actors' client library: the values of an XDS document's metadata by path,
 * e.g. "title", "classCode.code", "eventCodes.name", "slots.<slot name>".
 */
package com.dalvelia.ihe.xds.valuereader.parser;

import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class XdsDocValueParser {

	protected final XdsDocument doc;
	protected final Map<String, List<String>> values = new HashMap<String, List<String>>();

	public XdsDocValueParser(XdsDocument doc) {
		this.doc = doc;
	}

	public void parse() {
		values.clear();
		add("", doc.getMetadata());
	}

	/** The values of the path, or null when the document has none. */
	public List<String> get(String path) {
		return values.get(path);
	}

	protected void add(String path, Object value) {
		if (value instanceof JSONObject) {
			for (String key : ((JSONObject) value).keySet()) add(path.isEmpty() ? key : path + "." + key, ((JSONObject) value).get(key));
		} else if (value instanceof JSONArray) {
			for (Object item : (JSONArray) value) add(path, item);
		} else {
			if (!values.containsKey(path)) values.put(path, new ArrayList<String>());
			values.get(path).add(value.toString());
		}
	}
}
