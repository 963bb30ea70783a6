/*
 * Stand-in for the IHE actors' client library: metadata update. The updated entry becomes
 * deprecated; its next version, with the new metadata, is approved.
 */
package com.dalvelia.ihe.xds.update;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsEntries;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq.XdsUpdateDocument;

import org.json.JSONObject;

public class XdsUpdate {

	protected final XdsUpdateServer server;

	public XdsUpdate(XdsUpdateServer server) {
		this.server = server;
	}

	public RspSoap update(XdsUpdateSoapReq req) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException {
		XmlNode body = new XmlNode("RegistryResponse").attr("status", "Success");
		synchronized (XdsEntries.class) {
			JSONObject reg = XdsEntries.load(server);
			for (XdsUpdateDocument doc : req.docs) {
				JSONObject old = XdsEntries.find(reg, "id", doc.entryId);
				if (old == null || !XdsEntries.status(old).equals("Approved")) throw new RspSoapException("XDSMetadataUpdateError: no approved entry " + doc.entryId);
				JSONObject entry = new JSONObject(old.toString()), meta = doc.getMetadata();
				for (String key : meta.keySet()) entry.put(key, meta.get(key));
				String id = XdsReqSoap.createUUID();
				entry.put("id", id).put("version", "" + (Integer.parseInt(old.optString("version", "1")) + 1));
				old.put("status", "Deprecated");
				reg.append("entries", entry);
				body.add(new XmlNode("DocumentEntry")).attr("id", id).attr("replaces", doc.entryId);
			}
			XdsEntries.save(server, reg);
		}
		return new RspSoap(req.getContextId(), body);
	}
}
