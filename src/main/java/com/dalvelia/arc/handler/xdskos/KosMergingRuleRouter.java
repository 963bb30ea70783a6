package com.dalvelia.arc.handler.xdskos;

import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Router merge. A source series from an AE other than kosAET is returned as Replace, and its
 * source entry is left in place. Unmatched source series are traced as missing, not as not
 * archived.
 */
public class KosMergingRuleRouter extends KosMergingRule {

	protected static final Logger Log = LoggerFactory.getLogger(KosMergingRuleRouter.class);

	protected String kosAet;
	protected JSONObject procInfo;

	public KosMergingRuleRouter(String kosAet, JSONObject procInfo) {
		this.kosAet = kosAet;
		this.procInfo = procInfo;
	}

	@Override
	public Operation mergeDst(Map<String, Map<String, Attributes>> srcStys, String styUid, String serUid, Attributes dstSer, Mod mod) {
		if(Log.isTraceEnabled()) {
			Log.trace("mergeDst()");
		}

		Map<String, Attributes> srcSers = srcStys.get(styUid);
		if(srcSers == null) { // case 2
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.NewSeries);

			// Mod: modified, as length of dstSers future == srcSers
			mod.modified = true;
			return Operation.Noop;
		}

		Attributes srcSer = srcSers.get(serUid);
		if(srcSer == null) { // case 2
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.NewSeries);

			// Mod: modified, as length of dstSers future == srcSers
			mod.modified = true;
			return Operation.Noop;
		}

		String srcAet = srcSer.getString(Tag.RetrieveAETitle);
		// kosAet must be non-null. A null srcAet also leads to Replace.
		if(!this.kosAet.equals(srcAet)) { // case 1.2
			if(Log.isDebugEnabled()) {
				Log.debug("RetrieveAET ({}) not equal to KosAET ({}) -> Keep original Series {}", srcAet, this.kosAet, dstSer.getString(Tag.SeriesInstanceUID));
			}

			// The source entry is not removed and mod stays unchanged.
			return Operation.Replace;
		}

		// Unlike the proxy rule, the matched source entry is not removed from srcSers here.
		boolean equal = KosMergingRule.isEqualSet(dstSer, srcSer);
		if(Log.isDebugEnabled()) {
			Log.debug("Series {} differ: {}", dstSer.getString(Tag.SeriesInstanceUID), equal);
		}

		// case 1.1
		if(equal) {
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.UpdSeriesNoChange);
		}
		// case 1.2
		else {
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.UpdSeriesModified);
		}

		// Mod: modified if !equal, as length of dstSers future !changed
		if(!equal) {
			mod.modified = true;
		}
		return Operation.Noop;
	}

	@Override
	public Operation mergeSrc(String styUid, String serUid, Attributes styDat, Attributes serDat, Mod mod) {
		if(Log.isTraceEnabled()) {
			Log.trace("mergeSrc()");
		}

		String aet = serDat.getString(Tag.RetrieveAETitle);

		// case 4B
		if(this.kosAet.equals(aet)) {
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.RemovedSeries);

			// Mod: KosFilePath::merge !modify file on disk - as change in
			// Series is detected here and length of dstSers is decreased
			mod.modified = true;
			return Operation.Noop;
		} else { // case 4A
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.KeepSeriesMissing);

			return Operation.Add;
		}
	}
}
