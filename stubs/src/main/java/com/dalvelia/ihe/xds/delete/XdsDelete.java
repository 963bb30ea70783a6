/*
 * Stand-in for the IHE actors' client library: deletion; the entries leave registry.json, and a
 * document's file goes with its last entry.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsEntries;

import org.json.JSONObject;

public class XdsDelete {

	protected final XdsDeleteServer server;

	public XdsDelete(XdsDeleteServer server) {
		this.server = server;
	}

	public RspSoap delete(XdsDeleteSoapReq req) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException {
		XmlNode body = new XmlNode("RegistryResponse").attr("status", "Success");
		synchronized (XdsEntries.class) {
			JSONObject reg = XdsEntries.load(server);
			for (String id : req.entryIds) {
				JSONObject entry = XdsEntries.find(reg, "id", id);
				if (entry == null) throw new RspSoapException("XDSUnknownEntry: " + id);
				for (int i = 0; i < reg.getJSONArray("entries").length(); i++)
					if (reg.getJSONArray("entries").get(i) == entry) reg.getJSONArray("entries").remove(i);
				String file = entry.optString("file", null);
				if (file != null && XdsEntries.find(reg, "file", file) == null) server.delete(file);
				body.add(new XmlNode("Removed")).attr("entryId", id);
			}
			XdsEntries.save(server, reg);
		}
		return new RspSoap(req.getContextId(), body);
	}
}
