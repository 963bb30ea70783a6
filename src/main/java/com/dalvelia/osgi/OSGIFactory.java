/*
 * Static lookups by extension point name: the single lookup yields null, the map lookup a new
 * empty HashMap.
 */
package com.dalvelia.osgi;

import java.util.HashMap;
import java.util.Map;

public class OSGIFactory{
	
	public static<T> T createSingleExtension(String extPt){
		
		return null;
		
	}

	public static<S, T> Map<S, T> createExtensionsMap(String extPt, IOSGIHandler<S, T> handler){
		
		return new HashMap<S, T>();
	}
}
