/*
 * Holds a HandlerTraceLogAppender as a dcm4che device extension and returns it unchanged from
 * getAppender.
 */
package com.dalvelia.arc.handler.monitor;

import com.dalvelia.ihe.service.monitor.HandlerTraceLogAppender;

import org.dcm4che3.net.DeviceExtension;

public class TraceLogDeviceExtension extends DeviceExtension {
	protected HandlerTraceLogAppender appender;
	
	public TraceLogDeviceExtension(HandlerTraceLogAppender appender) {
		this.appender = appender;
	}
	
	public HandlerTraceLogAppender getAppender() {
		return appender;
	}
}
