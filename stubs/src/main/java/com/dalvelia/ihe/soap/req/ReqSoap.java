/*
 * Stand-in for the IHE actors' client library: a request to an actor, written as XML text.
 */
package com.dalvelia.ihe.soap.req;

import com.dalvelia.ihe.util.IheXmlUtil;
import com.dalvelia.ihe.util.XmlNode;

public abstract class ReqSoap {

	protected String contextId;

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getContextId() {
		return contextId;
	}

	protected abstract XmlNode body();

	public String toXml() {
		return IheXmlUtil.envelope(contextId, body());
	}
}
