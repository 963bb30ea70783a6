/*
 * Stand-in for the IHE actors' client library: the XDS registry (queries), a local folder (see IheServer).
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

public class XdsQueryServer extends IheServer {

	public XdsQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}
}
