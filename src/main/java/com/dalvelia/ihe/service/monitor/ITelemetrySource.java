/*
 * Declares a telemetry source: a double reading plus JSON details.
 */
package com.dalvelia.ihe.service.monitor;

import org.json.JSONObject;

public interface ITelemetrySource {

	public abstract double getValue() ;
	
	public abstract JSONObject getExtendedInfo() ;
	
}
