/*
 * Plain holder that returns the publisher array and queue capacity exactly as they were passed to
 * the constructor.
 */
package com.dalvelia.tlog;

import org.json.JSONArray;

public class PublisherCfg implements IPublisherConfig {
	protected JSONArray publishers;
	protected int queueCapacity;
	
	public PublisherCfg(JSONArray publishers, int queueCapacity) {
		this.publishers = publishers;
		this.queueCapacity = queueCapacity;
	}

	@Override
	public JSONArray getPublishers() { return publishers; }

	@Override
	public int getQueueCapacity() { return queueCapacity; }
}
