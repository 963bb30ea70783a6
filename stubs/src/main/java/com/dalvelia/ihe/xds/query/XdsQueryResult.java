/*
 * Stand-in for the IHE actors' client library: a document entry the XDS registry answered (see
 * XdsEntries).
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsEntries;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class XdsQueryResult {

	protected final JSONObject entry;

	public XdsQueryResult(JSONObject entry) {
		this.entry = entry;
	}

	protected String get(String key) {
		return entry.optString(key, null);
	}

	protected String code(String key, String part) {
		JSONObject code = entry.optJSONObject(key);
		return code == null ? null : code.optString(part, null);
	}

	public String getId() {
		return get("id");
	}

	public String getVersion() {
		return get("version");
	}

	public String getDocumentUniqueId() {
		return get("uniqueId");
	}

	public String getRepositoryUniqueId() {
		return get("repositoryUniqueId");
	}

	public String getTitle() {
		return get("title");
	}

	public String getDescription() {
		return get("description");
	}

	public Date getDateOfCreationLocal() {
		return DateUtil.parseUtc(get("creationTime"));
	}

	public Date getDateOfSubmissionLocal() {
		return DateUtil.parseUtc(get("submissionTime"));
	}

	public String getMimeType() {
		return get("mimeType");
	}

	public String getFormatScheme() {
		return code("formatCode", "scheme");
	}

	public String getFormatCode() {
		return code("formatCode", "code");
	}

	public String getFormatName() {
		return code("formatCode", "name");
	}

	public String getLanguageCode() {
		return get("languageCode");
	}

	/** The study, or else the first study entry of the reference id list. */
	public String getStudyInstanceUid() {
		if (entry.has("studyInstanceUid")) return get("studyInstanceUid");
		for (String ref : getReferenceIdList())
			if (ref.endsWith("^" + XdsDocument.StudyUidType)) return ref.substring(0, ref.indexOf('^'));
		return null;
	}

	public String[] getReferenceIdList() {
		JSONArray list = entry.optJSONArray("referenceIdList");
		String[] ret = new String[list == null ? 0 : list.length()];
		for (int i = 0; i < ret.length; i++) ret[i] = list.getString(i);
		return ret;
	}

	/** The entry's authors as XdsDocument.addAuthor writes them; empty without any. */
	public JSONArray getAuthors() {
		JSONArray authors = entry.optJSONArray("authors");
		return authors == null ? new JSONArray() : authors;
	}

	public String getAdditionalSlotValue(String name) {
		JSONObject slots = entry.optJSONObject("slots");
		return slots == null ? null : slots.optString(name, null);
	}

	public String getStatus() {
		return "urn:oasis:names:tc:ebxml-regrep:StatusType:" + XdsEntries.status(entry);
	}

	/** The entry as the registry's answer holds it. */
	public XmlNode getElement() {
		return XmlNode.of("ExtrinsicObject", entry);
	}

	@Override
	public String toString() {
		return entry.toString();
	}
}
