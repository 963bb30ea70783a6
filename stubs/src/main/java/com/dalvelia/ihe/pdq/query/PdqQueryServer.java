/*
 * Stand-in for the IHE actors' client library: the PDQ supplier, a local folder (see IheServer).
 */
package com.dalvelia.ihe.pdq.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class PdqQueryServer extends IheServer {

	public PdqQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
