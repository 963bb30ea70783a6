/*
 * Stand-in for the IHE actors' client library: reading or writing the data of an actor failed.
 */
package com.dalvelia.ihe.server;

public class IheServerExceptionIoFailed extends IheServerException {

	private static final long serialVersionUID = 1L;

	public IheServerExceptionIoFailed(String message) {
		super(message);
	}

	public IheServerExceptionIoFailed(String message, Throwable cause) {
		super(message, cause);
	}
}
