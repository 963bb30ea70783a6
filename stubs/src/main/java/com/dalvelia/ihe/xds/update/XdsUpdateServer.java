/*
 * Stand-in for the IHE actors' client library: the XDS repository (metadata update), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsUpdateServer extends IheServer {

	public XdsUpdateServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
