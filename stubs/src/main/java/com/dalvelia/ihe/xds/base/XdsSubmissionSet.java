/*
 * Stand-in for the IHE actors' client library: the submission set of an XDS request.
 */
package com.dalvelia.ihe.xds.base;

import org.json.JSONObject;

public class XdsSubmissionSet {

	protected final JSONObject meta = new JSONObject();

	public void setSubmissionSetSourceId(String sourceId) {
		meta.put("sourceId", sourceId);
	}

	public void setTitle(String title) {
		meta.put("title", title);
	}

	public void setContentType(String scheme, String code, String name) {
		meta.put("contentTypeCode", XdsDocument.code(scheme, code, name));
	}

	public void setPatientId(String patientId) {
		meta.put("patientId", patientId);
	}

	public JSONObject getMetadata() {
		return meta;
	}
}
