package com.dalvelia.osgi;

/**
 * Turns one extension of an extension point into its key and its runtime object.
 */
public interface IOSGIHandler<S, T> {

	T createRuntime(OSGIAccess accessor);

	S getKey(OSGIAccess accessor);
}
