/*
 * Stand-in for the IHE actors' client library: a metadata update, new metadata for existing entries.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.util.ArrayList;
import java.util.List;

public class XdsUpdateSoapReq extends XdsReqSoap {

	protected final List<XdsUpdateDocument> docs = new ArrayList<XdsUpdateDocument>();

	public XdsUpdateSoapReq(String contextId) {
		this.contextId = contextId;
	}

	/** New metadata of the entry: what is set replaces the entry's value. */
	public XdsUpdateDocument addDocument(XdsQueryResult entry) {
		XdsUpdateDocument doc = new XdsUpdateDocument();
		doc.entryId = entry.getId();
		docs.add(doc);
		return doc;
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode("UpdateDocumentSetRequest");
		for (XdsUpdateDocument doc : docs) body.add(XmlNode.of("Document", doc.getMetadata())).attr("entryId", doc.entryId);
		return body;
	}

	public static class XdsUpdateDocument extends XdsDocument {
		protected String entryId;
	}
}
