/*
 * Stand-in for the IHE actors' client library: the queried patient id is unknown to the actor.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

public class PixPdqQueryExceptionUnknownId extends RspSoapException {

	private static final long serialVersionUID = 1L;

	public PixPdqQueryExceptionUnknownId(String message) {
		super(message);
	}
}
