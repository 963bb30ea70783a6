/*
 * Maps the configured merging rule to a Proxy or Router implementation, giving it the KOS AET and
 * trace info; any other value, including null, returns null.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.ihe.dicom.kos.IKosMergingRule;

import org.json.JSONObject;

public class KosMergingRuleFactory {

	public static IKosMergingRule createRule(KosAEExtension.MergingRule mergingRule, String kosAET, JSONObject procInfo) {
		if(mergingRule == KosAEExtension.MergingRule.Proxy) {
			return new KosMergingRuleProxy(kosAET, procInfo);
		} else if(mergingRule == KosAEExtension.MergingRule.Router) {
			return new KosMergingRuleRouter(kosAET, procInfo);
		} else {
			return null;
		}
	}
}
