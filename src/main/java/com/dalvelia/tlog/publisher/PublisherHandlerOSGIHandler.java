/*
 * Turns each accessed extension entry into a publisher handler factory, built from the entry's
 * "class" attribute and keyed by its "id" attribute.
 */
package com.dalvelia.tlog.publisher;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class PublisherHandlerOSGIHandler implements IOSGIHandler<String,IPublisherHandlerConstr> {

	@Override
	public IPublisherHandlerConstr createRuntime(OSGIAccess accessor) {
		// The cast throws ClassCastException if the created object does not implement
		// IPublisherHandlerConstr.
		return (IPublisherHandlerConstr) accessor.createExecutable("class");
	}

	@Override
	public String getKey(OSGIAccess accessor) {
		 return accessor.getAttribute("id");
	}
}
