/*
 * Stand-in for the IHE actors' client library: a request lacks a value the actor needs.
 */
package com.dalvelia.ihe.soap.req.error;

public class ReqSoapExceptionMissingValue extends Exception {

	private static final long serialVersionUID = 1L;

	public ReqSoapExceptionMissingValue(String message) {
		super(message);
	}
}
