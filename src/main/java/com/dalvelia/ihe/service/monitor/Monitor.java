package com.dalvelia.ihe.service.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trace manager that holds traces in memory. It also provides operations to 
 * handle traces in memory.<br><br> 
 * 
 * In this trace manager any object can register a store of time, performance and status counter objects. This 
 * objects are known as "telemetry sources" that provides a double value and an extended info in JSON format. Telemetry 
 * sources are identified by a key; registering a source with an existing key replaces the previous source.<br><br> 
 * 
 * Trace manager also grants acces to the telemetry storage for any consumer that want to display the information */
public class Monitor {
	/** The only one instance of {@link Monitor} */
	protected final static Monitor instance = new Monitor() ;
	public static Monitor getInstance() { return instance; }
	
	/** Max amount of traces in memory */
	protected final static int MaxTraces = 2000 ;
	
	/** In memory traces */
	protected Trace traces[] = new Trace[MaxTraces];
	
	/** Last trace id.<br><br>IMPORTANT: Do not decrement this field */
	protected long lastTraceId = 0 ;
	
	/** Create a new empty trace in memory */
	public synchronized Trace create() {
		return register(new Trace(System.currentTimeMillis())) ;
	}

	/** Register a new trace in memory */
	public synchronized <T extends Trace> T register(T mon) {
		// Ring slot chosen by modulo: id 2005 goes to slot 5 and overwrites id 5. Ids must only
		// grow, because both the slot and the id come from this counter.
		int lastTraceIdx = (int) (this.lastTraceId % MaxTraces) ;
		mon.setId(lastTraceId) ;
		traces[lastTraceIdx] = mon ;
		lastTraceId++ ;
		return mon ;
	}
	
	/** 
	 * Poll in memory traces according to the last one provided by the consumer. At most {@link #MaxTraces} 
	 * traces are provided; a negative id polls the latest ones. 
	 * 
	 * @param lastTraceIdConsumer Last available trace id of the consumer 
	 * @return A JSON array with the list of traces not present for the consumer */
	public synchronized JSONArray pollTraces(long lastTraceIdConsumer) {
		long toTraceId = this.lastTraceId ;
		// A non-negative id resumes after it; a negative one asks for the newest ids. For example,
		// with lastTraceId 2500 and -1 passed in, ids 500 to 2499 are returned.
		long frTraceId = lastTraceIdConsumer>=0 ? lastTraceIdConsumer+1 : toTraceId-MaxTraces ;
		// Before the ring has wrapped, start from the first id.
		if (frTraceId < 0) frTraceId = 0 ;
		
		// Zero or negative when the consumer is up to date or ahead, which yields an empty array.
		long lenTraces = toTraceId - frTraceId ;
		// A consumer far behind receives the newest full ring, in id order.
		if (lenTraces > MaxTraces) {
			lenTraces = MaxTraces ;
			frTraceId = toTraceId-MaxTraces ;
		}
		
		int frTraceIdx = (int) (frTraceId % MaxTraces) ;
		int leTraces = (int) lenTraces ;
		
		JSONArray ret = new JSONArray() ;
		for (int i=0; i<leTraces; i++)
			ret.put(traces[(frTraceIdx + i) % MaxTraces].asJson()) ;
		return ret ;
	}
	
	/**
	 * Given a set of pending trace ids, a JSONObject is filled with the current values of the traces 
	 * held in memory at the slots of those ids, keyed by the id. Slots that are still empty are skipped 
	 * and no exception/error is thrown.<br><br>
	 * 
	 * @param pending Pending trace ids to be looked up in memory */
	public synchronized JSONObject updateTraces(Set<Long> pending) {
		JSONObject ret = new JSONObject() ;
		
		Iterator<Long> itr = pending.iterator() ;
		while (itr.hasNext()) {
			Long pendingId = itr.next() ;
			// Lookup is by slot. If the id was already overwritten, the newer trace in that slot
			// is returned under the old id's key.
			int pendingIdx = (int) (pendingId % MaxTraces) ;
			Trace trace = this.traces[pendingIdx] ;
			if (trace == null) continue ;
			ret.put(pendingId.toString(), trace.asJson()) ;
		}
		
		return ret ;
	}
	
	/** Contains a telemetry source and its key */
	public static class TelSrc {
		public String key ;
		public ITelemetrySource src ;
		public TelSrc(String key, ITelemetrySource src) { this.key = key ; this.src = src ; }
	}
	
	/** List of telemetry sources */
	protected List<TelSrc> sources = new ArrayList<TelSrc>() ;
	
	public List<TelSrc> getTelemetrySources() { return sources ; }
	
	/** Adds a telemetry source to the list or replaces it in the same place */
	public void registerTelemetrySource(String key, ITelemetrySource src) {
		// A null key throws, since equals is called on it. A replaced source keeps its list
		// position.
		int idx = 0 ;
		for (; idx<sources.size(); idx++) 
			if (key.equals(sources.get(idx).key))
				break ;
		if (idx < sources.size()) sources.get(idx).src = src ;
		else sources.add(new TelSrc(key, src)) ;
	}
		
	/** Removes a telemetry source from the list */
	public void unregisterTelemetrySource(String key) {
		int idx = 0 ;
		for (; idx<sources.size(); idx++) 
			if (key.equals(sources.get(idx).key))
				break ;
		// Unknown keys are ignored.
		if (idx >= sources.size()) return ;
		sources.remove(idx) ;
	}
	
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder() ;
		JSONArray traces = this.pollTraces(-1) ;
		for (int i=0; i<traces.length(); i++) {
			buf.append(traces.getJSONObject(i).toString()) ;
			buf.append("\n") ;
		}
		return buf.toString() ;
	}
}
