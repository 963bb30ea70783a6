/*
 * Stand-in for the IHE actors' client library: the configuration of an actor is unusable.
 */
package com.dalvelia.ihe.server;

public class IheServerExceptionInvalidConfig extends IheServerException {

	private static final long serialVersionUID = 1L;

	public IheServerExceptionInvalidConfig(String message) {
		super(message);
	}

	public IheServerExceptionInvalidConfig(String message, Throwable cause) {
		super(message, cause);
	}
}
