/*
 * Stand-in for the IHE actors' client library: a deprecation (storno) of document entries, each with
 * its submission set.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class XdsStornoSoapReq extends XdsReqSoap {

	protected final Map<String, XdsSubmissionSet> entries = new LinkedHashMap<String, XdsSubmissionSet>();

	public XdsStornoSoapReq(String contextId, boolean unused) {
		this.contextId = contextId;
	}

	public XdsSubmissionSet addDocument(String entryId) {
		XdsSubmissionSet set = new XdsSubmissionSet();
		entries.put(entryId, set);
		return set;
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode("UpdateDocumentSetRequest");
		for (Map.Entry<String, XdsSubmissionSet> e : entries.entrySet())
			body.add(XmlNode.of("SubmissionSet", e.getValue().getMetadata())).add(new XmlNode("Deprecate")).attr("entryId", e.getKey());
		return body;
	}
}
