/*
 * Stand-in for the IHE actors' client library: the PIX manager knows no patient of the queried id.
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;

public class PixQueryExceptionUnknownId extends PixPdqQueryExceptionUnknownId {

	private static final long serialVersionUID = 1L;

	public PixQueryExceptionUnknownId(String message) {
		super(message);
	}
}
