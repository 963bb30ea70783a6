package com.dalvelia.config;

import java.util.Collections;
import java.util.Iterator;

/**
 * A configuration without key, values or children. Subclasses answer their own values.
 */
public class EmptyConfig implements IConfig {

	public EmptyConfig() {
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public boolean hasKey(String key) {
		return getString(key) != null;
	}

	@Override
	public String getString(String key) {
		return null;
	}

	@Override
	public IConfig getConfig(String key) {
		return null;
	}

	@Override
	public Iterator<? extends IConfig> getChildren() {
		return Collections.emptyIterator();
	}
}
