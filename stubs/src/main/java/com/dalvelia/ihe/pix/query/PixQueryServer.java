/*
 * Stand-in for the IHE actors' client library: the PIX manager, a local folder (see IheServer).
 */
package com.dalvelia.ihe.pix.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class PixQueryServer extends IheServer {

	public PixQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
