/*
 * Stand-in for the IHE actors' client library: the XDS repository (delete), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsDeleteServer extends IheServer {

	public XdsDeleteServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
