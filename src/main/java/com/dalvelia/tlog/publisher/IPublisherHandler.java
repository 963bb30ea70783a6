package com.dalvelia.tlog.publisher;

import com.dalvelia.tlog.Blob;

import java.util.List;

import org.json.JSONObject;

public interface IPublisherHandler {
	/**
	 * Extension point identifier; like every interface field, it is implicitly public, static and
	 * final.
	 */
	final static String ExtPt = "com.dalvelia.tlog.PublisherHandlerProvider";
	
	/**
	 * Publish a list of blobs by transmitting them to various destinations. It can simply write to a file,
	 * push them to a ReST processor, or save the blobs in a database... it does not matter.
	 */
	public void publish(JSONObject meta, List<Blob> blobs, boolean convert);
	public void close();
}
