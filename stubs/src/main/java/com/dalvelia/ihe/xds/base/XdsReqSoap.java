/*
 * Stand-in for the IHE actors' client library: a request to the XDS registry or repository.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoap;

import java.util.UUID;

public abstract class XdsReqSoap extends ReqSoap {

	public static String createUUID() {
		return "urn:uuid:" + UUID.randomUUID();
	}

	/** The XDS patient id, HL7 CX id^^^&amp;domain&amp;ISO. */
	public static String createPatientId(PixPatientId pid) {
		return pid.getId() + "^^^&" + pid.getDomain().getId() + "&ISO";
	}
}
