/*
 * Base for blobs whose bytes are built on demand. The header and the content both call
 * assureContent first, so subclasses fill content once and reuse it.
 */
package com.dalvelia.tlog;

public abstract class BlobLazy extends Blob {
	protected byte[] content;
	
	public BlobLazy(LogType lType, ContentType cType, String descr) {
		super(lType, cType, descr);
	}
	
	@Override
	public String getLogHeader() {
		assureContent();
		// For example, 42 content bytes give the header "0|*|42".
		return new StringBuilder("0|*|")
				.append(content.length)
				.toString();
	}

	@Override
	public byte[] getContent() {
		assureContent();
		return content;
	}
	
	protected abstract void assureContent();

}
