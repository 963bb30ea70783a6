/*
 * Stand-in for the IHE actors' client library: XML text of elements and SOAP envelopes.
 */
package com.dalvelia.ihe.util;

public class IheXmlUtil {

	public static void dump(XmlNode element, StringBuilder sb, boolean pretty) {
		element.write(sb, pretty, 0);
	}

	/** The SOAP envelope around a body, with the context id in the header when there is one. */
	public static String envelope(String contextId, XmlNode body) {
		XmlNode env = new XmlNode("soap:Envelope").attr("xmlns:soap", "http://www.w3.org/2003/05/soap-envelope");
		if (contextId != null) env.add(new XmlNode("soap:Header")).add(new XmlNode("ContextId")).text(contextId);
		env.add(new XmlNode("soap:Body")).add(body);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		dump(env, sb, true);
		return sb.toString();
	}
}
