package com.dalvelia.tlog.publisher;

import org.json.JSONObject;

public interface IPublisherHandlerConstr {
	/**
	 * Factory method; each call receives the configuration and a task id.
	 */
	IPublisherHandler createHandler(JSONObject config, String taskId);
}
