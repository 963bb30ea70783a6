/*
 * Stand-in for the IHE actors' client library: the XDS registry (deprecation), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsStornoServer extends IheServer {

	public XdsStornoServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
