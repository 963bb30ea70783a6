package com.dalvelia.tlog.publisher;

import org.json.JSONObject;

public interface IPublisherHandlerConstr {
	/**
	 * Factory method; each call receives the configuration and the service name.
	 */
	IPublisherHandler createHandler(JSONObject config, String serviceName);
}
