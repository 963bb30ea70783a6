/*
 * Stand-in for the IHE actors' client library: an actor answered with an error.
 */
package com.dalvelia.ihe.soap.rsp.error;

public class RspSoapException extends Exception {

	private static final long serialVersionUID = 1L;

	public RspSoapException(String message) {
		super(message);
	}
}
