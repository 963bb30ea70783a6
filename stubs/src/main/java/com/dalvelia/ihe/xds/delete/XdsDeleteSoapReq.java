/*
 * Stand-in for the IHE actors' client library: a deletion of document entries.
 */
package com.dalvelia.ihe.xds.delete;

import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.util.ArrayList;
import java.util.List;

public class XdsDeleteSoapReq extends XdsReqSoap {

	protected final List<String> entryIds = new ArrayList<String>();

	public void add(XdsQueryResult entry) {
		entryIds.add(entry.getId());
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode("RemoveObjectsRequest");
		for (String id : entryIds) body.add(new XmlNode("ObjectRef")).attr("id", id);
		return body;
	}
}
