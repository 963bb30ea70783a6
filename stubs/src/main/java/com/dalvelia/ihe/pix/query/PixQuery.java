/*
 * Stand-in for the IHE actors' client library: the PIX query (see PixPdqQuery).
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;

public class PixQuery extends PixPdqQuery<PixQuerySoapReq, PixPdqQuerySoapRsp<PixPdqPatient>, PixPdqPatient> {

	public PixQuery(PixQueryServer server) {
		super(server, false);
	}

	@Override
	public PixQuerySoapReq createSoap(String patientId, String domainId) throws ReqSoapExceptionMissingValue {
		return new PixQuerySoapReq(patientId, domainId);
	}
}
