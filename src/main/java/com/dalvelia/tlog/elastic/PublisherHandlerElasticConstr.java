/*
 * Builds an Elastic publisher handler from a JSON config with a required "url" string and an
 * optional "keep" long that defaults to Long.MAX_VALUE.
 */
package com.dalvelia.tlog.elastic;

import com.dalvelia.tlog.publisher.IPublisherHandler;
import com.dalvelia.tlog.publisher.IPublisherHandlerConstr;

import org.json.JSONObject;

public class PublisherHandlerElasticConstr implements IPublisherHandlerConstr {

	@Override
	public IPublisherHandler createHandler(JSONObject cfg, String serviceName) {
		return new PublisherHandlerElastic(cfg.getString("url"), serviceName, cfg.optLong("keep", Long.MAX_VALUE));
	}

}
