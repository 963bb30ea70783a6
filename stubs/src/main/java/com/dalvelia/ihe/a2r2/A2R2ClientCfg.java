/*
 * Stand-in for the IHE actors' client library: the audit repository's settings ("url": its folder).
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.ihe.cfg.IheServerConfig;

import java.util.HashMap;

public class A2R2ClientCfg extends IheServerConfig {

	public A2R2ClientCfg(HashMap<String, String> cfg) {
		super(cfg.get("url"), cfg.get("ksLoc"), cfg.get("ksPwd"));
	}
}
