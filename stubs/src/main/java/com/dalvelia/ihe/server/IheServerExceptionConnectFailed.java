/*
 * Stand-in for the IHE actors' client library: the actor (its folder) is not there.
 */
package com.dalvelia.ihe.server;

public class IheServerExceptionConnectFailed extends IheServerException {

	private static final long serialVersionUID = 1L;

	public IheServerExceptionConnectFailed(String message) {
		super(message);
	}
}
