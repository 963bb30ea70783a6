/*
 * Stand-in for the IHE actors' client library: the XDS repository (retrieve), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsRetrieveServer extends IheServer {

	public XdsRetrieveServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
