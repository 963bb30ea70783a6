/*
 * Maps metadata keys to the Lucene field type and store flag used when they are indexed.
 */
package com.dalvelia.tlog.elastic.base;

public enum TFieldInfo {

	LOG_LEVEL_VALUE("LV", TFieldType.INTEGER, true), 
	CONTEXT_ID("CTXID", TFieldType.STRING, true), 
	CONTEXT_REF_ID("CTXRID", TFieldType.STRING, true),
	THREAD_ID("TID", TFieldType.STRING, true), 
	TYPE("TYP", TFieldType.STRING, true),
	DEVICE("DEV", TFieldType.STRING, true), 
	ACTION("ACTI", TFieldType.STRING, true), 
	ACTOR("ACT", TFieldType.STRING, true), 
	ACTOR_INSTANCE("ACI", TFieldType.STRING, true),
	CREATION_DATE("CD", TFieldType.LONG, true),
	STORE_DATE("SD", TFieldType.LONG, true),
	/**
	 * Durations are indexed as exact strings rather than numbers, so they support term matches but
	 * not numeric range queries.
	 */
	DURATION("DUR", TFieldType.STRING, true), 
	DURATION_COMMUNICATION("DURCOM", TFieldType.STRING, true), 
	INIT_HOST("IHO", TFieldType.STRING, true), 
	RSP_HOST("RHO", TFieldType.STRING, true), 
	RQ_SIZE("RQS", TFieldType.LONG, true), 
	RSP_SIZE("RSPS", TFieldType.LONG, true), 
	ORGANIZATION("ORG", TFieldType.STRING, true), 
	ORGANIZATION_ID("ORGID", TFieldType.STRING, true), 
	USER("USR", TFieldType.STRING, true), 
	BUFFER_REF("BREF", TFieldType.STRING, true),
	LOG_LEVEL_NAME("LN", TFieldType.STRING, true),
	PATIENT_ID("PID", TFieldType.STRING, true), 
	ID_INDEX("IDI", TFieldType.STRING, true),
	/**
	 * TEXT_INDEX is the only tokenized key and the only one not stored, so its text is searchable
	 * but cannot be read back from the index.
	 */
	TEXT_INDEX("TXTI", TFieldType.TEXT, false),
	ERROR_CODE("ERRC", TFieldType.STRING, true),
	ERROR_MSG("ERRM", TFieldType.STRING, true),
	ERROR_MSG_CODE("ERRMC", TFieldType.STRING, true),
	SUB_REF("SREF", TFieldType.STRING, true),

	;

	protected String key;
	protected TFieldType type;
	protected boolean doStore;

	TFieldInfo(String key, TFieldType type, boolean doStore) {
		this.key = key;
		this.type = type;
		this.doStore = doStore;
	}
	
	/**
	 * Matches case-insensitively by a linear scan, e.g. "lv" returns LOG_LEVEL_VALUE; a null,
	 * blank or unknown key gives null, which sends the caller to its class-based fallback.
	 */
	public static TFieldInfo forKey(String key) {

		if (key == null || key.trim().isEmpty()) {

			return null;
		}

		for (TFieldInfo currentValue : TFieldInfo.values()) {
			if (key.equalsIgnoreCase(currentValue.key)) {
				return currentValue;
			}
		}

		return null;

	}
}
