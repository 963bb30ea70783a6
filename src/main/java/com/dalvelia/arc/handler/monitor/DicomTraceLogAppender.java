/*
 * Captures log4j output per association. A pattern layout formats each event, and a private writer
 * appends it to a buffer chosen by the current thread. announceAssociation binds the calling
 * thread to an association and opens a buffer with a start marker. consumeAssociation later
 * removes both mappings and returns the buffer with a stop marker. Events from threads without an
 * announced buffer are dropped, and each buffer stops growing once it passes a fixed size.
 */
package com.dalvelia.arc.handler.monitor;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dcm4che3.net.Association;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomTraceLogAppender extends WriterAppender {
	protected static final Logger Log = LoggerFactory.getLogger(DicomTraceLogAppender.class);
	/**
	 * Prints the level and the message. The bracketed timing text is literal output, not a
	 * conversion pattern.
	 */
	private static final String Pattern = "%p: [0.00 - 0.ms] %m%n";
	
	/**
	 * Association to announcing thread, and thread to its buffer. Each thread holds at most one
	 * buffer at a time.
	 */
	protected Map<Association, Thread> assocToThread = new ConcurrentHashMap<Association, Thread>();	
	protected Map<Thread, StringBuilderInfo> threadToBuffer = new ConcurrentHashMap<Thread, StringBuilderInfo>();

	public DicomTraceLogAppender() {
		super();
		// The constructor sets the layout, threshold and writer itself, so the appender works
		// without a separate configuration step.
		activateOptions();
	}
			
	@Override
	public void activateOptions() {
		setLayout(new PatternLayout(Pattern));
		setThreshold(Level.ALL);
		setWriter(new TransactionWriter());
	}

	public void announceAssociation(Association as) {
		Thread th = Thread.currentThread();
		// A thread that already owns a buffer keeps it. A second association announced on that
		// thread is not mapped, so consuming it later returns null.
		if (threadToBuffer.containsKey(th)) {
			return;
		}
		StringBuilderInfo si = new StringBuilderInfo();
		si.sb.append("WRITE: [SpiritEhrBase.DicomArchive.AssociationHandler:association] STLPart.START\n");
		assocToThread.put(as, th);
		threadToBuffer.put(th, si);
	}

	public StringBuilder consumeAssociation(Association as) {
		Thread th = assocToThread.remove(as);
		// Null for an association that was never announced or has already been consumed.
		if (th == null)
			return null;
		StringBuilderInfo si = threadToBuffer.remove(th);
		si.sb.append("WRITE: [SpiritEhrBase.DicomArchive.AssociationHandler:association] STLPart.STOP:doneIn :0.ms");
		return si.sb;
	}

	protected StringBuilderInfo resolveBuilder() {
		return threadToBuffer.get(Thread.currentThread());
	}
	
	private class TransactionWriter extends Writer {
		
		public TransactionWriter() {
			super();
		}

		@Override
		public void write(int c) throws IOException {
			StringBuilderInfo si = resolveBuilder();
			if (!checkPossible(si))
				return;
			si.sb.append((char)c);
		}
		
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			StringBuilderInfo si = resolveBuilder();
			if (!checkPossible(si))
				return;
			si.sb.append(cbuf, off, len);
		}
		
		@Override
		public void write(String str, int off, int len) throws IOException {
			StringBuilderInfo si = resolveBuilder();
			if (!checkPossible(si))
				return;
			// StringBuilder.append(CharSequence, start, end) takes an end index, which is why off
			// + len is passed.
			si.sb.append(str, off, off + len);
		}
		
		protected boolean checkPossible(StringBuilderInfo si) {
			if (si == null)
				return false;
			// Example: once the length exceeds 500000, the next write appends the crop message,
			// logs a warning and is discarded, and later writes are dropped silently. The write
			// that crosses the limit is still appended in full, so a buffer can end slightly above
			// the limit.
			if (si.sb.length() > MaxLength) {
				if (si.msgWritten)
					return false;
				si.msgWritten = true;
				si.sb.append(MsgCropped);
				Log.warn("Log buffer cropped, max length reached (" + si.sb.length() + ").");
				return false;
			}
			return true;
		}
		
		protected static final int MaxLength = 500000;
		protected static final String MsgCropped = "Max buffer length (" + MaxLength + ") reached. Buffer cropped.\n";
		
		@Override
		public void close() {
		}

		@Override
		public void flush() {
		}
	}
	
	private class StringBuilderInfo {
		public StringBuilder sb = new StringBuilder();		
		protected boolean msgWritten = false;
	}
}
