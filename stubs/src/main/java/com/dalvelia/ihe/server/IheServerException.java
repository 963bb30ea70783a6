/*
 * Stand-in for the IHE actors' client library: an actor cannot be reached or read.
 */
package com.dalvelia.ihe.server;

public class IheServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public IheServerException(String message) {
		super(message);
	}

	public IheServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
