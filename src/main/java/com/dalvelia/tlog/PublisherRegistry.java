/*
 * Process-wide singleton that turns a JSON configuration into publisher handlers and routes
 * transactions to a PublisherQueue, whose background thread runs them. Handler constructors are
 * looked up by type name in a map loaded from OSGi extensions at construction, and setConstrs can
 * replace that map. applyConfig closes the current queue, which waits for its pending entries,
 * before installing the new handlers; a shutdown hook closes the queue at exit. Call
 * setServiceName before applyConfig, because the name is handed to each handler as it is created.
 */
package com.dalvelia.tlog;

import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.tlog.processing.PublisherQueue;
import com.dalvelia.tlog.publisher.IPublisherHandler;
import com.dalvelia.tlog.publisher.IPublisherHandlerConstr;
import com.dalvelia.tlog.publisher.PublisherHandlerOSGIHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherRegistry {
	private final static Logger Log = LoggerFactory.getLogger(PublisherRegistry.class);
	public final static PublisherRegistry instance = new PublisherRegistry();
	public static PublisherRegistry getInstance() { return instance; }
	
	protected String serviceName;
	protected Map<String, IPublisherHandlerConstr> constrs;
	protected PublisherQueue queue;

	private PublisherRegistry() {
		constrs = OSGIFactory.createExtensionsMap(
				IPublisherHandler.ExtPt, 
				new PublisherHandlerOSGIHandler());
		queue = new PublisherQueue();
		// At exit the hook drains and closes whichever queue is current.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() { close(); }
		});
	}

	public void setConstrs(Map<String, IPublisherHandlerConstr> constrs) {
		this.constrs = constrs;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void applyConfig(IPublisherConfig cfg) {
		if (Log.isDebugEnabled())
			Log.debug("Refresh transaction log handlers.");
		
		// Closing first lets pending entries reach the old handlers. setup then gives the same
		// queue object a fresh internal queue and a fresh worker thread.
		close();
		if (cfg == null) {
			// With no config, a new queue with no handlers and capacity 10 still takes
			// transactions, and its worker discards them.
			queue = new PublisherQueue();
			return;
		}
		JSONArray publishers = cfg.getPublishers();
		List<IPublisherHandler> hans = new ArrayList<IPublisherHandler>(publishers.length());
		for (int i = 0; i < publishers.length(); i++) {
			JSONObject publisherCfg = publishers.getJSONObject(i);
			// An entry without a string "type" is logged and skipped; the type is the key for the
			// constructor map.
			String publisherType = publisherCfg.optString("type", null);
			if (publisherType == null) {
				Log.warn(new StringBuilder("Transaction log publisher configuration contains no id:\n")
						.append(publisherCfg.toString(2))
						.toString());
				continue;
			}
			IPublisherHandlerConstr constr = constrs.get(publisherType);
			if (constr == null) {
				Log.warn(new StringBuilder("Transaction log publisher not available: ")
						.append(publisherType)
						.toString());
				continue;
			}
			// A handler whose construction throws is left out, and the remaining entries still
			// load.
			try {
				hans.add(constr.createHandler(publisherCfg, serviceName));
			}
			catch (Throwable th) {
				Log.warn(new StringBuilder("Transaction log publisher initialization failed: ")
						.append(publisherType)
						.toString());
				continue;
			}
		}
		// Handlers keep config order, and each transaction is passed to them in that order.
		queue.setup(hans.toArray(new IPublisherHandler[hans.size()]), cfg.getQueueCapacity());
	}
	
	public void publishTransaction(JSONObject meta, List<Blob> data) {
		// The two-argument form always passes convert as true.
		publishTransaction(meta, data, true);
	}

	public void publishTransaction(JSONObject meta, List<Blob> data, boolean convert) {
		queue.publishTransaction(meta, data, convert);
	}

	public void close() { queue.close(); }
	public int getQueueSize() { return queue.getQueueSize(); }
	public int getQueueCapacity() { return queue.getQueueCapacity(); }
	
	@Override public String toString() { return super.toString()+ 
		": " + constrs.toString(); }

}
