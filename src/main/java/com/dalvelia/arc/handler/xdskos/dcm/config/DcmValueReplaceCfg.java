/*
 * Pairs a source and a target DcmValueCfg, both parsed from a single 'source;target' string.
 */
package com.dalvelia.arc.handler.xdskos.dcm.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcmValueReplaceCfg {
	protected static final Logger LOG = LoggerFactory.getLogger(DcmValueReplaceCfg.class);
	
	protected DcmValueCfg source;
	
	protected DcmValueCfg target;
	
	public DcmValueReplaceCfg(String cfg) throws Exception {
		// Exactly one semicolon is required; String.split drops trailing empty parts, so 'a;'
		// gives one part and is rejected, and the source half is parsed first, so its errors
		// surface before the target's.
		String[] split = cfg.split(";");
		if (split != null && split.length == 2) {
			String cfgSource = split[0];
			String cfgTarget = split[1];
			source = new DcmValueCfg(cfgSource);
			target = new DcmValueCfg(cfgTarget);
		} else {
			throw new Exception("Malformed DcmValueReplaceCfg!");
		}
	}
		
	public DcmValueCfg getSource() {
		return source;
	}

	public void setSource(DcmValueCfg source) {
		this.source = source;
	}

	public DcmValueCfg getTarget() {
		return target;
	}

	public void setTarget(DcmValueCfg target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "DcmValueReplaceCfg: \n\t"+
			"[source="+source+"]\n\t"+
			"[target="+target+"]";
	}
	
}
