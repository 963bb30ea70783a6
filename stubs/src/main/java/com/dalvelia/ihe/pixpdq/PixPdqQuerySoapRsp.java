/*
 * Stand-in for the IHE actors' client library: the answer of a PIX or PDQ query.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.util.XmlNode;

public class PixPdqQuerySoapRsp<T> extends RspSoap {

	public PixPdqQuerySoapRsp(String contextId, XmlNode body) {
		super(contextId, body);
	}
}
