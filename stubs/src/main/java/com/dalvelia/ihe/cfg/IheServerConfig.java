/*
 * Stand-in for the IHE actors' client library: the settings of one actor, its "url" (here a local
 * folder, as a file: URL or a path) and key store.
 */
package com.dalvelia.ihe.cfg;

import com.dalvelia.config.EmptyConfig;

public class IheServerConfig extends EmptyConfig {

	protected final String url, ksLoc, ksPwd;

	public IheServerConfig(String url, String ksLoc, String ksPwd) {
		this.url = url;
		this.ksLoc = ksLoc;
		this.ksPwd = ksPwd;
	}

	@Override
	public String getString(String key) {
		if ("url".equals(key)) return url;
		if ("ksLoc".equals(key)) return ksLoc;
		if ("ksPwd".equals(key)) return ksPwd;
		return null;
	}

	public String getUrl() {
		return url;
	}
}
