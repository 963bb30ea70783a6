/*
 * Stand-in for the IHE actors' client library: fills ${xds:<path>} in a template with the values of
 * an XDS document (see XdsDocValueParser). Several values make a multi-value, one value a line.
 */
package com.dalvelia.ihe.xds.var;

import com.dalvelia.ihe.xds.valuereader.parser.XdsDocValueParser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XdsDocValueVarFiller {

	public static final String MultiValueSeparator = "\n";
	protected static final Pattern Var = Pattern.compile("\\$\\{xds:([^}]*)\\}");

	/** The template with its known variables filled; unknown ones stay. */
	public static String resolve(String template, XdsDocValueParser parser) {
		if (template == null) return null;
		Matcher m = Var.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			List<String> values = parser.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(values == null ? m.group() : String.join(MultiValueSeparator, values)));
		}
		return m.appendTail(sb).toString();
	}

	public static boolean isMultiValue(String value) {
		return value != null && value.contains(MultiValueSeparator);
	}

	public static String[] parseMultiValue(String value) {
		return value.split(MultiValueSeparator);
	}
}
