/*
 * Packs a blob's location in a buffer file, its log level, log type, content type and optional
 * description into one delimited metadata string.
 */
package com.dalvelia.tlog.elastic.base;

public class BufferRef {

	public static final String Delimiter = "|*|";
	
	protected String bref;
	protected int level;
	protected String mType; // log type of the blob
	protected String bType; // content type of the blob
	protected String descr;
		
	public BufferRef(String fileName, int off, int len, int level, String mType, String bType, String descr) {
		this.bref = fileName + ";" + off + ";" + len;
		this.level = level;
		this.mType = mType;
		this.bType = bType;
		this.descr = descr;
	}

	/**
	 * The description and its delimiter are left out when descr is null, e.g. ("a.data", 10, 20,
	 * 3, "T", "B", null) gives a.data;10;20|*|3|*|T|*|B.
	 */
	public String toMeta() { // file;offset;length || level || log-type || content type || description
		StringBuilder sb = new StringBuilder();
		sb.append(bref);
		sb.append(Delimiter);
		sb.append(level);
		sb.append(Delimiter);
		sb.append(mType);
		sb.append(Delimiter);
		sb.append(bType);
		if (descr != null) {
			sb.append(Delimiter);
			sb.append(descr);
		}
		return sb.toString();
	}
	
}
