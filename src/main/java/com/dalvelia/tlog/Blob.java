/*
 * Abstract base for one piece of transaction-log data. It holds a log type, a content type and a
 * description, and subclasses supply the header text and content bytes.
 */
package com.dalvelia.tlog;

import com.dalvelia.tlog.level.Level;

public abstract class Blob {

	public enum ContentType {
		LogBuffer, String, SOAP, Dicom
	}
	public enum LogType {
		LongText, Exception, Content, MultiPart_Content
	}
	protected Blob.LogType lType;
	protected Blob.ContentType cType;
	protected String descr;
	
	public Blob(LogType lType, ContentType cType, String descr) {
		this.lType = lType;
		this.cType = cType;
		this.descr = descr;
	}
	
	public LogType getLogType() { return lType; }
	public ContentType getContentType() { return cType; }
	public String getDescription() { return descr; }
	
	public abstract String getLogHeader();
	public abstract byte[] getContent();
	
	/**
	 * Subclasses override this to derive a level from their own data. Otherwise the level is
	 * UNKNOWN.
	 */
	public Level getErrorLevel() { return Level.UNKNOWN; }
};
