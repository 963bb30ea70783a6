/*
 * Stand-in for the IHE actors' client library: a retrieved document's ids and MIME type.
 */
package com.dalvelia.ihe.xds.retrieve;

public class XdsRetrieveObject {

	protected final String documentUniqueId, repositoryUniqueId, mimeType;

	public XdsRetrieveObject(String documentUniqueId, String repositoryUniqueId, String mimeType) {
		this.documentUniqueId = documentUniqueId;
		this.repositoryUniqueId = repositoryUniqueId;
		this.mimeType = mimeType;
	}

	public String getDocumentUniqueId() {
		return documentUniqueId;
	}

	public String getRepositoryUniqueId() {
		return repositoryUniqueId;
	}

	public String getMimeType() {
		return mimeType;
	}
}
