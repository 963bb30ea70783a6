/*
 * Bounded hand-off between callers and one worker thread that passes each queued transaction to
 * every handler in turn. Callers only offer, so a full queue drops the entry with a warning rather
 * than blocking. close enqueues an entry with null meta as an end marker. The worker handles
 * earlier entries, closes the handlers, sets queue to null and notifies sync, which close waits
 * for. setup may run again after close to start a new queue and worker.
 */
package com.dalvelia.tlog.processing;

import com.dalvelia.tlog.Blob;
import com.dalvelia.tlog.publisher.IPublisherHandler;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublisherQueue {
	private final static Logger Log = LoggerFactory.getLogger(PublisherQueue.class);
	
	protected BlockingQueue<Entry> queue;
	protected int queueCapacity;
	protected PublisherThread processor;
	
	protected static class Entry {
		public JSONObject meta;
		public List<Blob> data;
		public boolean conv;
		public Entry(JSONObject meta_, List<Blob> data_, boolean conv_) {
			meta = meta_;
			data = data_;
			conv = conv_;
		}
	}
	
	protected Object sync = new Object();
	
	public PublisherQueue() {
		setup(new IPublisherHandler[0], 10);
	}
	
	public void setup(IPublisherHandler[] handlers, int queueCapacity) {
		this.queueCapacity = queueCapacity;
		queue = new ArrayBlockingQueue<Entry>(queueCapacity);
		processor = new PublisherThread(handlers);
		processor.start();
	}

	public void publishTransaction(JSONObject meta, List<Blob> data, boolean convert) {
		// close nulls processor before draining, so publishing is refused both while the queue
		// drains and afterwards.
		if (queue == null || processor == null) {
			Log.error(new StringBuilder("Trying to publishing to an already closed registry\n")
					.append(meta.toString(2))
					.toString());
			return;
		}
		// offer never waits: with capacity 10 and ten entries pending, the eleventh is logged and
		// lost.
		if (!queue.offer(new Entry(meta, data, convert)))
			Log.warn(new StringBuilder("Transactional logging queue overflow. Skipping log: ")
					.append(meta.toString(2))
					.toString());
	}

	public int getQueueSize() {
		// Reading the field once keeps a concurrent null from the worker from landing between the
		// check and the call.
		BlockingQueue<Entry> q = queue; 
		return q != null ? q.size() : 0; 
	}
	
	public int getQueueCapacity() { return queueCapacity; }

	public void close() {
		// A repeat close after shutdown has finished returns at once, because the worker nulled
		// queue.
		if (queue == null) return;
		processor = null; // Prevent getting more work
		try {
			// put blocks while the queue is full, so the marker is placed after the pending
			// entries and they are all handled first. Interrupted, close keeps the interrupt and
			// returns without waiting for a worker that gets no marker.
			queue.put(new Entry(null, null, false));
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}
		// Waiting in a loop keeps a spurious wakeup from ending the wait before queue is null.
		try {
			synchronized (sync) {
				while(queue != null)
					sync.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
    protected class PublisherThread extends Thread {
		protected IPublisherHandler[] handlers ;
		// A daemon, so a program may end without close: the registry's shutdown hook then drains
		// the queue.
		public PublisherThread(IPublisherHandler[] handlers) { this.handlers = handlers; setDaemon(true); }
		public void run() {
			for(;;) {
				try {
					Entry entry = queue.take();
					// Null meta is reserved for the end marker, so real transactions need non-null
					// meta.
					if (entry.meta == null) break;
					handleTransaction(entry.meta, entry.data, entry.conv);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			// Handlers are closed only after every entry ahead of the marker has been handled.
			handleClose();
			synchronized(sync) {
				queue = null; // Signal close() shutdown completed
				sync.notifyAll();
			}
		}
		
		/**
		 * Every handler gets the same meta and blob list. An exception from one handler is logged
		 * and does not stop the handlers after it.
		 */
		public void handleTransaction(JSONObject meta, List<Blob> data, boolean convert) {
			for (int i = 0; i < handlers.length; i++) {
				try { handlers[i].publish(meta, data, convert); }
				catch (Throwable th) {
					Log.error(new StringBuilder("Uncaught exception publishing to ")
							.append(handlers[i].getClass().getName())
							.toString(), th);
				}
			}
		}

		public void handleClose() {
			// Guards against closing twice, since handlers is nulled below.
			if (handlers == null) return;
			if (Log.isDebugEnabled()) Log.debug("Closing publishers.");
			for (int i = 0; i < handlers.length; i++) {
				try { handlers[i].close(); }
				catch (Throwable th) {
					Log.error(new StringBuilder("Uncaught exception closing ")
							.append(handlers[i].getClass().getName())
							.toString(), th);
				}
			}
			handlers = null;
		}
		
    }
	
}
