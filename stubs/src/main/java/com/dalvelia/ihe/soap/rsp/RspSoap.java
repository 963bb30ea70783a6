/*
 * Stand-in for the IHE actors' client library: an answer of an actor, kept as its XML text.
 */
package com.dalvelia.ihe.soap.rsp;

import com.dalvelia.ihe.util.IheXmlUtil;
import com.dalvelia.ihe.util.XmlNode;

import java.nio.charset.StandardCharsets;

public class RspSoap {

	protected final byte[] rawData;

	public RspSoap(String contextId, XmlNode body) {
		rawData = IheXmlUtil.envelope(contextId, body).getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getRawData() {
		return rawData;
	}
}
