/*
 * Stand-in for the IHE actors' client library: the APPC code server's settings ("url": its folder,
 * "cacheValidityInMs": how long its codes are kept, default 0).
 */
package com.dalvelia.ihe.codeserver.appc;

import com.dalvelia.ihe.cfg.IheServerConfig;

import java.util.HashMap;

public class AppcCodeQueryServerCfg extends IheServerConfig {

	protected final long cacheValidityInMs;

	public AppcCodeQueryServerCfg(HashMap<String, String> cfg) {
		super(cfg.get("url"), cfg.get("ksLoc"), cfg.get("ksPwd"));
		String validity = cfg.get("cacheValidityInMs");
		cacheValidityInMs = validity == null || validity.trim().isEmpty() ? 0 : Long.parseLong(validity.trim());
	}

	public long getCacheValidityInMs() {
		return cacheValidityInMs;
	}
}
