package com.dalvelia.ihe.service.monitor;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class HandlerTraceLogAppender extends WriterAppender {
	
	/**
	 * Logger to display errors in this monitoring class. */
	protected final static Logger Log = LoggerFactory.getLogger(HandlerTraceLogAppender.class) ;
	
	/**
	 * Pattern for all prints in the log buffer. */
	private final static String Pattern = "%p: [0.00 - 0.ms] %m%n" ;
	
	/**
	 * One string buffer per thread */
	protected Map<Thread, StringBuilderInfo> threadToBuffer = new ConcurrentHashMap<Thread, StringBuilderInfo>() ;
	
	/**
	 * Name of the thread handler */
	protected String handlerName ;
	
	
	public HandlerTraceLogAppender(String handlerName) {
		this.handlerName = handlerName ;
		// Must follow the handlerName assignment, because the writer name is built from it.
		activateOptions();
	}
	
	@Override
	public void activateOptions() {
		setLayout(new PatternLayout(Pattern));
		setThreshold(Level.ALL);
		setWriter(new TransactionWriter(handlerName + "Writer"));
	}
	
	/**
	 * Initializes a buffer for the current thread, only if no buffer has been initialized before. */
	public void beginTaskLogging() {
		Thread th = Thread.currentThread() ;
		// A second begin on the same thread keeps the existing buffer and its content.
		if (threadToBuffer.containsKey(th)) return ;
		StringBuilderInfo si = new StringBuilderInfo() ;
		si.sb.append("WRITE: [SpiritEhrBase.DicomProxy." + handlerName + ":handleTask] STLPart.START\n") ;
		threadToBuffer.put(th, si) ;
	}

	/**
	 * Unregister the buffer for the current thread and gives it its content. This is the returned value that 
	 * can be null if the buffer has not been initialized in the call {@link #beginTaskLogging()}. */
	public StringBuilder endTaskLogging() {
		Thread th = Thread.currentThread() ;
		if (th == null) return null ;
		// Removing the entry means the next begin on this thread starts a fresh buffer.
		StringBuilderInfo si = threadToBuffer.remove(th) ;
		if (si == null) return null ;
		si.sb.append("WRITE: [SpiritEhrBase.DicomProxy." + handlerName + ":handleTask] STLPart.STOP:doneIn :0.ms") ;
		return si.sb ;
	}

	/**
	 * Read Only method, searches for the buffer registered for current thread. This method can return 
	 * null if no buffer has been initialized for thread in progress. */
	protected StringBuilderInfo resolveBuilder() {
		return threadToBuffer.get(Thread.currentThread()) ;
	}

	/**
	 * Routes every formatted event into the buffer of the calling thread. Events from threads
	 * without a buffer are dropped.
	 */
	private class TransactionWriter extends Writer {
		
		protected final static int MaxLength = 500000 ;
		protected final static String MsgCropped = "Max buffer length (" + MaxLength + ") reached. Buffer cropped.\n" ;
		
		public TransactionWriter(String writerName) {
			setName(writerName) ;
		}
		
		@Override
		public void write(int c) throws IOException {
			StringBuilderInfo si = resolveBuilder() ;
			if (!checkPossible(si)) return ;
			si.sb.append((char) c) ;
		}

		@Override
		public void write(char cbuf[], int off, int len) throws IOException {
			StringBuilderInfo si = resolveBuilder() ;
			if (!checkPossible(si)) return ;
			si.sb.append(cbuf, off, len) ;
		}
		
		@Override
		public void write(String str, int off, int len) throws IOException {
			StringBuilderInfo si = resolveBuilder() ;
			if (!checkPossible(si)) return ;
			si.sb.append(str, off, off + len) ;
		}

		/**
		 * Returns <code>true</code> is a new part can be appended to the buffer */
		protected boolean checkPossible(StringBuilderInfo si) {
			if (si == null) return false ;
			
			// The limit is checked before appending, so a buffer can exceed MaxLength by one part.
			// For example, at length 499999 a 10000-char write is accepted, giving 509999, and the
			// cropped message is appended on the next write.
			if (si.sb.length() > MaxLength) {
				// The cropped message and the warning appear once per buffer; later writes are
				// dropped without notice.
				if (si.msgWritten) return false ;
				si.msgWritten = true ;
				
				si.sb.append(MsgCropped) ;
				Log.warn("Log buffer cropped, max length reached (" + si.sb.length() + ").") ;
				
				return false ;
			}
			
			return true ;
		}
		
		@Override
		public void close() {
			// nothing to close
		}
		
		@Override
		public void flush() {
			// nothing to flush
		}
	}
	
	/**
	 * Per-thread buffer, plus a flag recording that the cropped message was already appended.
	 */
	private class StringBuilderInfo {
		public StringBuilder sb = new StringBuilder() ;
		protected boolean msgWritten = false ;
	}
}
