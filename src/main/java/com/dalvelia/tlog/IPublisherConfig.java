/*
 * Supplies the publisher JSON entries and the queue capacity that applyConfig reads.
 */
package com.dalvelia.tlog;

import org.json.JSONArray;

public interface IPublisherConfig {
	public JSONArray getPublishers();
	public int getQueueCapacity();
}
