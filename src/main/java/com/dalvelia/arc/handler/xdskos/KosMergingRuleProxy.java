package com.dalvelia.arc.handler.xdskos;

import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy merge. An existing series is kept if its AE matches the source or it holds all source
 * instances. Otherwise the source series is traced as missing.
 */
public class KosMergingRuleProxy extends KosMergingRule {

	protected static final Logger Log = LoggerFactory.getLogger(KosMergingRuleProxy.class);

	protected String kosAet;
	protected JSONObject procInfo;

	public KosMergingRuleProxy(String kosAet, JSONObject procInfo) {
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

			// Mod: modified, as length of dstStys future == srcStys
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
		String dstAet = dstSer.getString(Tag.RetrieveAETitle);

		// dstSer must carry RetrieveAETitle. A null srcAet gives false and falls through to case
		// 3.
		if(dstAet.equals(srcAet)) { // case 1
			// Removing the entry marks this source series as handled; srcStys is changed in place.
			srcSers.remove(serUid);

			boolean equal = KosMergingRule.isEqualSet(dstSer, srcSer);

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
		} else { // dstAet != srcAet
			// Case 3A: the AETs differ, but the existing series already holds every source
			// instance.
			if(KosMergingRule.isSuperSet(dstSer, srcSer)) { // case 3A
				srcSers.remove(serUid);
				KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.AddSeries);

				// Mod: KosFilePath::merge !modify file on disk - as change
				// in Series is detected here and length of dstSers is increased
				mod.modified = true;
				return Operation.Noop;
			} else { // case 3B

				KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.KeepSeriesMissing);

				// The source entry stays in the map and mod is left unchanged.
				return Operation.Remove;
			}
		}
	}

	@Override
	public Operation mergeSrc(String styUid, String serUid, Attributes styDat, Attributes serDat, Mod mod) {
		if(Log.isTraceEnabled()) {
			Log.trace("mergeSrc()");
		}

		String aet = serDat.getString(Tag.RetrieveAETitle);

		// kosAet must be non-null. A series without RetrieveAETitle goes to case 4A.
		if(this.kosAet.equals(aet)) { // case 4B
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.RemovedSeries);

			// Mod: KosFilePath::merge !modify file on disk - as change in
			// Series is detected here and length of dstSers is decreased
			mod.modified = true;
			return Operation.Noop;

		} else { // case 4A
			KosHandlerTrace.addOperation(this.procInfo, KosHandlerTrace.KeepSeriesNotArch);

			return Operation.Add;
		}
	}
}
