/*
 * Stand-in for the IHE actors' client library: a PIX or PDQ query for the patient of an id in a
 * domain, optionally only answering ids of some domains.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.soap.req.ReqSoap;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class PixPdqQuerySoapReq extends ReqSoap {

	protected final String name, patientId, domainId;
	protected final List<String> domainIds = new ArrayList<String>();

	public PixPdqQuerySoapReq(String name, String patientId, String domainId) throws ReqSoapExceptionMissingValue {
		if (patientId == null || patientId.trim().isEmpty()) throw new ReqSoapExceptionMissingValue("No patient id to query");
		if (domainId == null || domainId.trim().isEmpty()) throw new ReqSoapExceptionMissingValue("No domain of patient id " + patientId);
		this.name = name;
		this.patientId = patientId;
		this.domainId = domainId;
	}

	/** Asks for the ids of this domain too (none asked: all domains). */
	public void filterByDomainId(String domainId) {
		if (domainId != null && !domainIds.contains(domainId)) domainIds.add(domainId);
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode(name).attr("patientId", patientId).attr("domain", domainId);
		for (String d : domainIds) body.add(new XmlNode("ReturnDomain")).text(d);
		return body;
	}
}
