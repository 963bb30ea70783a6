/*
 * Stand-in for the IHE actors' client library: deprecation (storno); the entries of the registry
 * folder become deprecated.
 */
package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsEntries;

import org.json.JSONObject;

public class XdsStorno {

	protected final XdsStornoServer server;

	public XdsStorno(XdsStornoServer server) {
		this.server = server;
	}

	public RspSoap storno(XdsStornoSoapReq req) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException {
		XmlNode body = new XmlNode("RegistryResponse").attr("status", "Success");
		synchronized (XdsEntries.class) {
			JSONObject reg = XdsEntries.load(server);
			for (String id : req.entries.keySet()) {
				JSONObject entry = XdsEntries.find(reg, "id", id);
				if (entry == null) throw new RspSoapException("XDSUnknownEntry: " + id);
				entry.put("status", "Deprecated");
				body.add(new XmlNode("Deprecated")).attr("entryId", id);
			}
			XdsEntries.save(server, reg);
		}
		return new RspSoap(req.getContextId(), body);
	}
}
