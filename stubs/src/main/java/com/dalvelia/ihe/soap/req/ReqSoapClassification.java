/*
 * Stand-in for the IHE actors' client library: a coded value of XDS metadata (scheme, code, name).
 */
package com.dalvelia.ihe.soap.req;

import org.json.JSONObject;

public class ReqSoapClassification {

	protected final String codingScheme, code, codeName;

	public ReqSoapClassification(String codingScheme, String code, String codeName) {
		this.codingScheme = codingScheme;
		this.code = code;
		this.codeName = codeName;
	}

	public String getCodingScheme() {
		return codingScheme;
	}

	public String getCode() {
		return code;
	}

	public String getCodeName() {
		return codeName;
	}

	public JSONObject asJson() {
		return new JSONObject().put("scheme", codingScheme).put("code", code).put("name", codeName);
	}
}
