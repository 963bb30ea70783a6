/*
 * Stand-in for the IHE actors' client library: a stored query of the XDS registry for a patient's
 * document entries, by status and optionally by a reference id list entry.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsReqSoap;

public class XdsQuerySoapReq extends XdsReqSoap {

	protected final String queryId, patientId, referenceId;
	protected boolean approved = true, deprecated;

	public XdsQuerySoapReq(String queryId, String patientId, String referenceId) {
		this.queryId = queryId;
		this.patientId = patientId;
		this.referenceId = referenceId;
	}

	public void filterByStatus(boolean approved, boolean deprecated) {
		this.approved = approved;
		this.deprecated = deprecated;
	}

	@Override
	protected XmlNode body() {
		XmlNode query = new XmlNode("AdhocQuery").attr("id", queryId);
		query.add(new XmlNode("Slot")).attr("name", "$XDSDocumentEntryPatientId").text(patientId);
		if (approved) query.add(new XmlNode("Slot")).attr("name", "$XDSDocumentEntryStatus").text("Approved");
		if (deprecated) query.add(new XmlNode("Slot")).attr("name", "$XDSDocumentEntryStatus").text("Deprecated");
		if (referenceId != null) query.add(new XmlNode("Slot")).attr("name", "$XDSDocumentEntryReferenceIdList").text(referenceId);
		XmlNode body = new XmlNode("AdhocQueryRequest");
		body.add(query);
		return body;
	}
}
