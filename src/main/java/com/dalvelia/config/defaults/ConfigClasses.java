package com.dalvelia.config.defaults;

import java.util.HashMap;
import java.util.Map;

/**
 * The default node classes and the class each extends. A node's class is its element name.
 */
public class ConfigClasses {
	private static final ConfigClasses Instance = new ConfigClasses();
	protected Map<String, String> supers = new HashMap<String, String>();

	protected ConfigClasses() {
		supers.put("dcmDevice", "dicomDevice");
		supers.put("dcmNetworkAE", "dicomNetworkAE");
		supers.put("dcmNetworkConnection", "dicomNetworkConnection");
	}

	public static ConfigClasses getInstance() {
		return Instance;
	}

	/**
	 * True when the node class is the class (case ignored, as in LDAP) or extends it.
	 */
	public boolean isCompatible(String cls, String nodeCls) {
		for(String c = nodeCls; c != null; c = supers.get(c)) {
			if(c.equalsIgnoreCase(cls))
				return true;
		}
		return false;
	}
}
