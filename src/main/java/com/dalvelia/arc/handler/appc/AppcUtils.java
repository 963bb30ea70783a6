package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.config.xds.IHECode;

import java.util.HashMap;
import java.util.Map;

public class AppcUtils {

	/**
	 * The procedure code of one DICOM object, the key by which APPC entries are ordered.
	 */
	public static class AppcDcmInfo {
		protected String procedureCode;

		public AppcDcmInfo(String procedureCode) {
			this.procedureCode = procedureCode;
		}

		public String getProcedureCode() {
			return procedureCode;
		}
	}

	/**
	 * Merges entries into the axis map of target (e.g. "appcModalities"), creating it on first use;
	 * an entry with the same code replaces the earlier one. Returns the axis map.
	 */
	public static Map<String, IHECode> addEntryToMap(Map<String, Map<String, IHECode>> target, String axis, Map<String, IHECode> entries) {
		Map<String, IHECode> axisMap = target.get(axis);
		if (axisMap == null) {
			target.put(axis, axisMap = new HashMap<String, IHECode>());
		}
		axisMap.putAll(entries);
		return axisMap;
	}
}
