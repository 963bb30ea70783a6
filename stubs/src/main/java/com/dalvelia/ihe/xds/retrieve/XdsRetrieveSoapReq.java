/*
 * Stand-in for the IHE actors' client library: a retrieve of one document from a repository.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsReqSoap;

public class XdsRetrieveSoapReq extends XdsReqSoap {

	protected final String documentUniqueId, repositoryUniqueId;

	public XdsRetrieveSoapReq(String documentUniqueId, String repositoryUniqueId) {
		this.documentUniqueId = documentUniqueId;
		this.repositoryUniqueId = repositoryUniqueId;
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode("RetrieveDocumentSetRequest");
		body.add(new XmlNode("DocumentRequest")).attr("repositoryUniqueId", repositoryUniqueId).attr("documentUniqueId", documentUniqueId);
		return body;
	}
}
