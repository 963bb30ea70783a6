/*
 * Builds the publisher for a folderPath/serviceName directory by opening an ElasticBase there, and
 * fails construction with IllegalStateException if that fails. Each publish turns the metadata
 * into a JSONArray through LogMapping.convert or LogMapping.copy, as the convert flag picks. It
 * then hands that array and the blobs to the segment the base returns for the current time.
 * Publishing is synchronized per handler, and publish and close log failures instead of throwing
 * them.
 */
package com.dalvelia.tlog.elastic;

import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.elastic.base.ElasticBase;
import com.dalvelia.tlog.elastic.mapping.LogMapping;
import com.dalvelia.tlog.publisher.IPublisherHandler;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes transaction metadata and blobs into day segments under folderPath/serviceName.
 */
public class PublisherHandlerElastic implements IPublisherHandler {

	private static final Logger Log = LoggerFactory.getLogger(PublisherHandlerElastic.class);
	/**
	 * Used only in the log message, where integer division truncates, so a keepTimeMs of 36 hours
	 * reports 1 day.
	 */
	private static final long MsPerDay = 24 * 60 * 60 * 1000;
	protected ElasticBase base;
	
	public PublisherHandlerElastic(String folderPath, String serviceName, long keepTimeMs) {
		// Only one trailing separator is stripped, so joining with File.separator does not double
		// it.
		if (folderPath.endsWith("/") || folderPath.endsWith("\\")) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}
		String basePath = folderPath + File.separator + serviceName;
		if (Log.isInfoEnabled()) Log.info("Elastic transaction log publisher is created publishing to " + basePath + 
				" keeping logs for " + (keepTimeMs / MsPerDay) + " days.");
		try {
			base = new ElasticBase(new File(basePath), keepTimeMs);
		} catch (Throwable th) {
			Log.error("Failed to initialize Elastic logging.", th);
			// No handler without its base: the registry reports the publisher as failed.
			throw new IllegalStateException("Failed to initialize Elastic logging at " + basePath, th);
		}
	}
	
	@Override
	public synchronized void publish(JSONObject meta, List<Blob> data, boolean convert) {
		if (Log.isDebugEnabled()) Log.debug("Elastic publishing before conversion:\n" + meta.toString(2));
		JSONArray toPublish = null;
		if (convert)
			toPublish = LogMapping.convert(meta);
		else
			toPublish = LogMapping.copy(meta);
		if (Log.isDebugEnabled()) Log.debug("Elastic publishing after conversion:\n" + toPublish.toString(2));
		try {
			// When the current day has ended, accessSegment first closes the old segment and opens
			// a new one.
			base.accessSegment().publish(toPublish, data);
		} catch (Throwable th) {
			Log.error("Failed to publish to Elastic logging.", th);
		}
	}

	@Override
	public void close() {
		try {
			base.close();
		} catch (Throwable th) {
			Log.error("Failed to close Elastic logging.", th);
		}
	}

}
