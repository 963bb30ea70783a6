/*
 * Stand-in for the IHE actors' client library: an XML element of a request or an answer, written as
 * XML text.
 */
package com.dalvelia.ihe.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmlNode {

	protected final String name;
	protected final StringBuilder attrs = new StringBuilder();
	protected final List<XmlNode> children = new ArrayList<XmlNode>();
	protected String text;

	public XmlNode(String name) {
		this.name = name;
	}

	public XmlNode attr(String key, Object value) {
		if (value != null) attrs.append(' ').append(key).append("=\"").append(escape(value.toString())).append('"');
		return this;
	}

	public XmlNode add(XmlNode child) {
		children.add(child);
		return child;
	}

	public XmlNode text(Object value) {
		text = value == null ? null : value.toString();
		return this;
	}

	/** An element for a JSON value: members become child elements, array items repeat the element. */
	public static XmlNode of(String name, Object json) {
		XmlNode node = new XmlNode(name);
		if (json instanceof JSONObject) {
			JSONObject obj = (JSONObject) json;
			for (String key : new TreeSet<String>(obj.keySet())) {
				Object val = obj.get(key);
				if (val instanceof JSONArray) {
					for (Object item : (JSONArray) val) node.add(of(key, item));
				} else node.add(of(key, val));
			}
		} else node.text(json);
		return node;
	}

	public void write(StringBuilder sb, boolean pretty, int depth) {
		if (pretty) for (int i = 0; i < depth; i++) sb.append("  ");
		sb.append('<').append(name).append(attrs);
		if (children.isEmpty() && text == null) {
			sb.append("/>");
		} else {
			sb.append('>');
			if (text != null) sb.append(escape(text));
			for (XmlNode child : children) {
				if (pretty) sb.append('\n');
				child.write(sb, pretty, depth + 1);
			}
			if (pretty && !children.isEmpty()) {
				sb.append('\n');
				for (int i = 0; i < depth; i++) sb.append("  ");
			}
			sb.append("</").append(name).append('>');
		}
	}

	protected static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
