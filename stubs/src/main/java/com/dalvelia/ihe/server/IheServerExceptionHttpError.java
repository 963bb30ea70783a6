/*
 * Stand-in for the IHE actors' client library: an actor answered with an HTTP error (the local folders never do).
 */
package com.dalvelia.ihe.server;

public class IheServerExceptionHttpError extends IheServerException {

	private static final long serialVersionUID = 1L;

	public IheServerExceptionHttpError(String message) {
		super(message);
	}
}
