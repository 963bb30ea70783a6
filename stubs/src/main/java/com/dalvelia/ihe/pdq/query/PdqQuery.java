/*
 * Stand-in for the IHE actors' client library: the PDQ query by patient id (see PixPdqQuery).
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PdqQuery extends PixPdqQuery<PixPdqQuerySoapReq, PixPdqQuerySoapRsp<PixPdqPatient>, PixPdqPatient> {

	public PdqQuery(PdqQueryServer server) {
		super(server, true);
	}

	@Override
	public PixPdqQuerySoapReq createSoap(String patientId, String domainId) throws ReqSoapExceptionMissingValue {
		return new PixPdqQuerySoapReq("PdqQuery", patientId, domainId);
	}
}
