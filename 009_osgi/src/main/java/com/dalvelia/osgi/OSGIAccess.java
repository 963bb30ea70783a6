package com.dalvelia.osgi;

/**
 * Has no fields or methods, so instances hold no state.
 */
public class OSGIAccess {

	
}
