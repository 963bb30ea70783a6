/*
 * Stand-in for the IHE actors' client library: a provide and register request, submission sets of
 * new documents (or of documents replacing an entry) for one patient.
 */
package com.dalvelia.ihe.xds.store;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

public class XdsStoreSoapReq extends XdsReqSoap {

	protected final PixPatientId patientId;
	protected final List<XdsStoreSubmissionSet> sets = new ArrayList<XdsStoreSubmissionSet>();

	public XdsStoreSoapReq(PixPatientId patientId, boolean unused, String contextId) {
		this.patientId = patientId;
		this.contextId = contextId;
	}

	public XdsStoreSubmissionSet addSubmissionSet() {
		return addSubmissionSet(null);
	}

	public XdsStoreSubmissionSet addSubmissionSet(String sourceId) {
		XdsStoreSubmissionSet set = new XdsStoreSubmissionSet();
		set.setSubmissionSetSourceId(sourceId);
		set.setPatientId(createPatientId(patientId));
		sets.add(set);
		return set;
	}

	public int getSubmissionSetCount() {
		return sets.size();
	}

	public XdsStoreSubmissionSet getSubmissionSet(int i) {
		return sets.get(i);
	}

	@Override
	protected XmlNode body() {
		XmlNode body = new XmlNode("ProvideAndRegisterDocumentSetRequest");
		for (XdsStoreSubmissionSet set : sets) {
			XmlNode node = body.add(XmlNode.of("SubmissionSet", set.getMetadata()));
			for (XdsStoreDocument doc : set.docs) {
				XmlNode d = node.add(XmlNode.of("Document", doc.getMetadata()));
				if (doc.data != null) d.add(new XmlNode("Data")).text(Base64.getEncoder().encodeToString(doc.data));
			}
		}
		return body;
	}

	public static class XdsStoreSubmissionSet extends XdsSubmissionSet {

		protected final List<XdsStoreDocument> docs = new ArrayList<XdsStoreDocument>();

		public XdsStoreDocument addDocument() {
			XdsStoreDocument doc = new XdsStoreDocument();
			docs.add(doc);
			return doc;
		}

		/** A document replacing the entry of this id and version. */
		public XdsStoreDocument addDocument(String replacedId, String replacedVersion) {
			XdsStoreDocument doc = addDocument();
			doc.replaces = replacedId;
			doc.replacesVersion = replacedVersion;
			return doc;
		}

		/** Takes the document's class as the content type, unless one is set. */
		public void adoptDocumentMetadata(XdsStoreDocument doc) {
			if (!meta.has("contentTypeCode")) meta.put("contentTypeCode", doc.getMetadata().opt("classCode"));
		}

		public int getDocumentCount() {
			return docs.size();
		}

		public XdsStoreDocument getDocument(int i) {
			return docs.get(i);
		}
	}

	public static class XdsStoreDocument extends XdsDocument {

		protected byte[] data;
		protected String replaces, replacesVersion;

		public void setData(XdsStoreDataByteArray data) {
			this.data = data.data;
		}

		@Override
		public JSONObject getMetadata() {
			return super.getMetadata().put("replaces", replaces).put("replacesVersion", replacesVersion);
		}
	}

	public static class XdsStoreDataByteArray {

		protected final byte[] data;

		public XdsStoreDataByteArray(byte[] data) {
			this.data = data;
		}
	}
}
