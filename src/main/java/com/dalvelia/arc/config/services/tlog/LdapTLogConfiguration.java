package com.dalvelia.arc.config.services.tlog;

import com.dalvelia.tlog.PublisherCfg;

import org.json.JSONArray;

/**
 * The transaction log's configuration extension of the DICOM configuration: its publishers (each
 * {"type", "url", "keep"}) and the capacity of their queue.
 */
public class LdapTLogConfiguration extends PublisherCfg {

	public LdapTLogConfiguration(JSONArray publishers, int queueCapacity) {
		super(publishers, queueCapacity);
	}
}
