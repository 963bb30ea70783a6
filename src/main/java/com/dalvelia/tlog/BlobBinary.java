/*
 * Holds a ready header and content array exactly as given, with no lazy conversion, so whatever
 * was passed in, null included, is returned.
 */
package com.dalvelia.tlog;

public class BlobBinary extends Blob {
	protected String header;
	protected byte[] content;
	
	public BlobBinary(LogType lType, ContentType cType, String descr,
			String logHeader, byte[] content){
		super(lType, cType, descr);
		this.header = logHeader;
		this.content = content;
	}
	
	public String getLogHeader() { return header; }
	public byte[] getContent() { return content; }
}
