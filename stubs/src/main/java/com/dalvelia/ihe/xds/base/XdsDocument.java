/*
 * Stand-in for the IHE actors' client library: the metadata of an XDS document entry in a request,
 * kept under the names of the registry's entries (see XdsEntries).
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XdsDocument {

	public static final String StudyUidType = "urn:ihe:iti:xds:2016:studyInstanceUID";

	protected final JSONObject meta = new JSONObject();
	protected final List<ReqSoapClassification> eventCodes = new ArrayList<ReqSoapClassification>();

	public void setDocumentId(String uniqueId) {
		meta.put("uniqueId", uniqueId);
	}

	public void setCreationTime(String dateTime) {
		meta.put("creationTime", dateTime);
	}

	public void setServiceStartTime(String dateTime) {
		meta.put("serviceStartTime", dateTime);
	}

	public void setMimeType(String mimeType) {
		meta.put("mimeType", mimeType);
	}

	public void setLanguageCode(String languageCode) {
		meta.put("languageCode", languageCode);
	}

	public void setTitle(String title) {
		meta.put("title", title);
	}

	public void setDescription(String description) {
		meta.put("description", description);
	}

	/** The document's study; with toReferenceIdList also an entry of its reference id list. */
	public void setStudyInstanceUid(String uid, boolean unused1, boolean unused2, boolean toReferenceIdList) {
		meta.put("studyInstanceUid", uid);
		if (toReferenceIdList && uid != null) meta.append("referenceIdList", uid + "^^^^" + StudyUidType);
	}

	public void setSourcePatientId(PixPatientId pid) {
		meta.put("sourcePatientId", pid == null ? null : XdsReqSoap.createPatientId(pid));
	}

	/** sourcePatientInfo as XDS writes it: PID-3, PID-5, PID-7, PID-8. */
	public void setSourcePatientInfo(PixPatientId pid, PixPatientDemographics dem) {
		JSONArray info = new JSONArray().put("PID-3|" + XdsReqSoap.createPatientId(pid));
		if (dem.getName() != null) info.put("PID-5|" + dem.getName());
		if (dem.getBirthDate() != null) info.put("PID-7|" + dem.getBirthDate());
		if (dem.getSex() != null) info.put("PID-8|" + dem.getSex());
		meta.put("sourcePatientInfo", info);
	}

	public void setDocumentClass(String scheme, String code, String name) {
		meta.put("classCode", code(scheme, code, name));
	}

	public void setDocumentType(String scheme, String code, String name) {
		meta.put("typeCode", code(scheme, code, name));
	}

	public void setDocumentFunction(String scheme, String code, String name) {
		meta.put("functionCode", code(scheme, code, name));
	}

	public void setDocumentConfidentiality(String scheme, String code, String name) {
		meta.put("confidentialityCode", code(scheme, code, name));
	}

	public void setDocumentFacility(String scheme, String code, String name) {
		meta.put("facilityCode", code(scheme, code, name));
	}

	/** Sets a slot, an existing one only with override; a null value removes it. */
	public void setAdditionalSlotValue(String name, String value, boolean override) {
		JSONObject slots = meta.optJSONObject("slots");
		if (slots == null) meta.put("slots", slots = new JSONObject());
		if (override || !slots.has(name)) slots.put(name, value);
	}

	public List<ReqSoapClassification> getEventCodeList() {
		return eventCodes;
	}

	public void clearAuthors() {
		meta.put("authors", new JSONArray());
	}

	/** An author: {"person", "institutions": [...], "roles": [...]}, nulls left out. */
	public void addAuthor(String person, String[] institutions, String[] roles) {
		meta.append("authors", new JSONObject().put("person", person).put("institutions", institutions == null ? null : new JSONArray(institutions))
				.put("roles", roles == null ? null : new JSONArray(roles)));
	}

	/** An entry of the reference id list, CXi "value^^^authority^type". */
	public void addReferenceId(String referenceId) {
		meta.append("referenceIdList", referenceId);
	}

	/** The metadata, event codes included. */
	public JSONObject getMetadata() {
		JSONObject ret = new JSONObject(meta.toString());
		for (ReqSoapClassification c : eventCodes) ret.append("eventCodes", c.asJson());
		return ret;
	}

	protected static JSONObject code(String scheme, String code, String name) {
		return new ReqSoapClassification(scheme, code, name).asJson();
	}
}
