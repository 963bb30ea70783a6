package com.dalvelia.ihe.service.monitor;

public class TraceUtils {
	
	/**
	 * Builds a {@link Trace} object and registers it on the static repository with the given actor and category */
	public static Trace beginApplicationState(String name, String category) {
		// Registered at once, so pollers may see the trace before its actor and category are set.
		Trace trace = Monitor.getInstance().register(new Trace(System.currentTimeMillis())) ;
		trace.setActor(name) ;		
		trace.setCategory(category) ;
		return trace ;
	}
	
	/**
	 * Ends the trace, setting the given status as its action and attaching the exception if any */
	public static void endApplicationState(Trace trace, String status, Throwable th) {
		// A null trace is ignored; otherwise the trace is closed and published.
		if (trace == null) return ;
		trace.setAction(status) ;
		if (th != null) trace.addException(th) ;
		trace.setClosed() ;
	}
	
}
