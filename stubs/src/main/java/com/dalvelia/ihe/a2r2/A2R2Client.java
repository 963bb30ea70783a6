/*
 * Stand-in for the IHE actors' client library: the audit repository client. Each message is one
 * line of audit.log in the repository's folder: {"time", "values": {resource: {item: value}}}.
 */
package com.dalvelia.ihe.a2r2;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;

public class A2R2Client extends IheServer {

	public static final String AuditFile = "audit.log";

	public A2R2Client(A2R2ClientCfg cfg) throws IheServerExceptionInvalidConfig {
		super(cfg);
	}

	public void send(A2R2ValuesMap values) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed {
		String line = new JSONObject().put("time", A2R2ValuesUtil.createDateTime(new Date())).put("values", values.getValues()) + "\n";
		synchronized (A2R2Client.class) {
			write(AuditFile, line.getBytes(StandardCharsets.UTF_8), true);
		}
	}
}
