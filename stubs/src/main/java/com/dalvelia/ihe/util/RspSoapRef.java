/*
 * Stand-in for the IHE actors' client library: takes the raw answer of a query.
 */
package com.dalvelia.ihe.util;

import com.dalvelia.ihe.soap.rsp.RspSoap;

public class RspSoapRef {
	public RspSoap rspSoap;
}
