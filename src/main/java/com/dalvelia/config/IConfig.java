package com.dalvelia.config;

import java.util.Iterator;

/**
 * A node of a configuration tree: its key, its values by name and its child nodes.
 */
public interface IConfig {

	String getKey();

	boolean hasKey(String key);

	/**
	 * The value of the given name, or null when there is none.
	 */
	String getString(String key);

	/**
	 * The child node of the given key, or null when there is none.
	 */
	IConfig getConfig(String key);

	Iterator<? extends IConfig> getChildren();
}
