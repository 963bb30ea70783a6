/*
 * Lists the spool processing states in rising order of severity. Declaration order matters because
 * isEqualHigher and max compare ordinals, and JSON records store the text names that fromString
 * matches.
 */
package com.dalvelia.arc.handler.common;

public enum SpoolStatus {
	Spool("SPOOL"),		// Ready for processing
	Success("SUCCESS"),	// Done
	Notice("NOTICE"),	// Done, status='reason'
	Warning("WARNING"),	// Done, status='reason', and error
	
	Failed("FAILED"),	// Retry workflow
	Severe("SEVERE"),

	Error("ERROR");		// Final, manual interaction needed
	
	protected String name;
	
	private SpoolStatus(String name) {
		this.name = name;
	}
	
	/**
	 * True when other is this status or a later one, e.g. Failed.isEqualHigher(Error) is true;
	 * null gives false.
	 */
	public boolean isEqualHigher(SpoolStatus other) {
		if(other == null)
			return false;
		
		if(other.ordinal() >= this.ordinal())
			return true;
		return false;
	}

	public String toString() {
		return name;
	}
	
	
	public static SpoolStatus max(SpoolStatus a, SpoolStatus b) {
		if(a == null)
			return b;
		if(b == null)
			return a;
		if(a.ordinal() > b.ordinal())
			return a;
		return b;
	}
	
	
	public static SpoolStatus fromString(String text) {
		if(text == null)
			return null;

		SpoolStatus[] vals = SpoolStatus.values();
		for(int i=0; i<vals.length; i++) {
			SpoolStatus val = vals[i];
			if(val.name.equals(text))
				return val;
		}
		throw new IllegalArgumentException(text + " can not converted to SpoolStatus");
	}
}
