/*
 * Stand-in for the IHE actors' client library: provide and register. The repository folder keeps
 * each document's bytes as <entry uuid>.bin and registers a new approved entry in registry.json; a
 * replaced entry becomes deprecated.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsEntries;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreDocument;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreSubmissionSet;

import org.json.JSONObject;

public class XdsStore {

	protected final XdsStoreServer server;

	public XdsStore(XdsStoreServer server) {
		this.server = server;
	}

	public RspSoap store(XdsStoreSoapReq req) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException, ReqSoapExceptionMissingValue {
		XmlNode body = new XmlNode("RegistryResponse").attr("status", "Success");
		synchronized (XdsEntries.class) {
			JSONObject reg = XdsEntries.load(server);
			for (XdsStoreSubmissionSet set : req.sets)
				for (XdsStoreDocument doc : set.docs) {
					JSONObject entry = doc.getMetadata();
					if (!entry.has("uniqueId")) throw new ReqSoapExceptionMissingValue("Document without uniqueId");
					if (entry.has("replaces")) {
						JSONObject old = XdsEntries.find(reg, "id", entry.getString("replaces"));
						if (old == null || !XdsEntries.status(old).equals("Approved")) throw new RspSoapException("XDSRegistryError: no approved entry " + entry.getString("replaces") + " to replace");
						old.put("status", "Deprecated");
					}
					String id = XdsReqSoap.createUUID();
					entry.put("id", id).put("version", "1").put("status", "Approved").put("patientId", set.getMetadata().opt("patientId"));
					entry.put("repositoryUniqueId", reg.opt("repositoryUniqueId")).put("submissionTime", DateUtil.nowUtc());
					if (doc.data != null) {
						entry.put("file", id.substring(id.lastIndexOf(':') + 1) + ".bin");
						server.write(entry.getString("file"), doc.data, false);
					}
					reg.append("entries", entry);
					body.add(new XmlNode("DocumentEntry")).attr("id", id).attr("uniqueId", entry.get("uniqueId"));
				}
			XdsEntries.save(server, reg);
		}
		return new RspSoap(req.getContextId(), body);
	}
}
