/*
 * Stand-in for the IHE actors' client library: retrieve; the document of the entry with this unique
 * id and repository unique id, read from its file in the repository folder.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsEntries;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class XdsRetrieve {

	protected final XdsRetrieveServer server;

	public XdsRetrieve(XdsRetrieveServer server) {
		this.server = server;
	}

	public XdsRetrieveSoapReq createSoap(String documentUniqueId, String repositoryUniqueId) {
		return new XdsRetrieveSoapReq(documentUniqueId, repositoryUniqueId);
	}

	public RspSoap retrieve(XdsRetrieveSoapReq req, XdsRetrieveHandler handler) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException, IOException {
		JSONObject entry = null;
		byte[] data;
		synchronized (XdsEntries.class) {
			for (Object o : XdsEntries.load(server).getJSONArray("entries")) {
				JSONObject e = (JSONObject) o;
				if (e.has("file") && e.optString("uniqueId").equals(req.documentUniqueId) && java.util.Objects.equals(e.optString("repositoryUniqueId", null), req.repositoryUniqueId)) entry = e;
			}
			if (entry == null) throw new RspSoapException("XDSDocumentUniqueIdError: no document " + req.documentUniqueId + " in repository " + req.repositoryUniqueId);
			data = server.read(entry.getString("file"));
		}
		if (data == null) throw new IheServerExceptionIoFailed("Missing file " + entry.getString("file") + " at " + server.getUrl());
		String mimeType = entry.optString("mimeType", null);
		XmlNode body = new XmlNode("RetrieveDocumentSetResponse").attr("status", "Success");
		body.add(new XmlNode("DocumentResponse")).attr("documentUniqueId", req.documentUniqueId).attr("repositoryUniqueId", req.repositoryUniqueId).attr("mimeType", mimeType).attr("size", data.length);
		handler.retrieve(new XdsRetrieveObject(req.documentUniqueId, req.repositoryUniqueId, mimeType), new ByteArrayInputStream(data));
		return new RspSoap(req.getContextId(), body);
	}
}
