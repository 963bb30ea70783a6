/*
 * Stand-in for the IHE actors' client library: a PIX query (see PixPdqQuerySoapReq).
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PixQuerySoapReq extends PixPdqQuerySoapReq {

	public PixQuerySoapReq(String patientId, String domainId) throws ReqSoapExceptionMissingValue {
		super("PixQuery", patientId, domainId);
	}

	public void filterByDomainIds(String[] domainIds) {
		for (String d : domainIds) filterByDomainId(d);
	}
}
