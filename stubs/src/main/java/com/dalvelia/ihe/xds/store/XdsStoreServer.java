/*
 * Stand-in for the IHE actors' client library: the XDS repository (provide and register), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsStoreServer extends IheServer {

	public XdsStoreServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
