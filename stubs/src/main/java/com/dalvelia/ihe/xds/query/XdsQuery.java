/*
 * Stand-in for the IHE actors' client library: stored queries of the XDS registry, answered from the
 * entries of its folder (see XdsEntries).
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.RspSoap;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.util.XmlNode;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsEntries;
import com.dalvelia.ihe.xds.base.XdsReqSoap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class XdsQuery {

	public static final String FindDocumentsByReferenceId = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";

	protected final XdsQueryServer server;

	public XdsQuery(XdsQueryServer server) {
		this.server = server;
	}

	public XdsQuerySoapReq createSoap(String patientId, String domainId, String queryId) {
		boolean none = patientId == null || patientId.trim().isEmpty();
		return new XdsQuerySoapReq(queryId, none ? null : patientId + "^^^&" + domainId + "&ISO", null);
	}

	/** The query for the patient's entries that list the study in their reference id list. */
	public XdsQuerySoapReq createSoapKosRefIdListEntry(PixPatientId pid, String styUid) {
		return new XdsQuerySoapReq(FindDocumentsByReferenceId, XdsReqSoap.createPatientId(pid), styUid + "^^^^" + XdsDocument.StudyUidType);
	}

	/** The patient's entries of the asked statuses (and reference id). */
	public XdsQueryResult[] query(XdsQuerySoapReq req, RspSoapRef ref) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, ReqSoapExceptionMissingValue {
		if (req.patientId == null) throw new ReqSoapExceptionMissingValue("No patient id to query");
		XmlNode list = new XmlNode("RegistryObjectList");
		List<XdsQueryResult> ret = new ArrayList<XdsQueryResult>();
		for (Object o : XdsEntries.load(server).getJSONArray("entries")) {
			XdsQueryResult res = new XdsQueryResult((JSONObject) o);
			if (!matches(req, res)) continue;
			ret.add(res);
			list.add(res.getElement());
		}
		XmlNode body = new XmlNode("AdhocQueryResponse").attr("status", "Success");
		body.add(list);
		if (ref != null) ref.rspSoap = new RspSoap(req.getContextId(), body);
		return ret.toArray(new XdsQueryResult[ret.size()]);
	}

	/** The KOS entries of the study among the query's answer. */
	public XdsQueryResult[] queryKos(XdsQuerySoapReq req, String styUid) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, ReqSoapExceptionMissingValue {
		List<XdsQueryResult> ret = new ArrayList<XdsQueryResult>();
		for (XdsQueryResult res : query(req, null))
			if (MimeType.KOS.equals(res.getMimeType()) && styUid.equals(res.getStudyInstanceUid())) ret.add(res);
		return ret.toArray(new XdsQueryResult[ret.size()]);
	}

	/**
	 * Matching never reads the query id, so in this stub every stored query is a search by
	 * patient, status and, when one is given, reference id, whereas an XDS registry answers
	 * according to the stored query that the id names.
	 */
	protected static boolean matches(XdsQuerySoapReq req, XdsQueryResult res) {
		String status = XdsEntries.status(res.entry);
		if (!XdsEntries.samePatient(req.patientId, res.get("patientId"))) return false;
		if (!(req.approved && status.equals("Approved") || req.deprecated && status.equals("Deprecated"))) return false;
		if (req.referenceId == null) return true;
		String[] asked = req.referenceId.split("\\^", -1);
		if (asked[4].equals(XdsDocument.StudyUidType) && asked[0].equals(res.getStudyInstanceUid())) return true;
		for (String entry : res.getReferenceIdList()) {
			String[] have = entry.split("\\^", -1);
			if (have.length > 4 && have[0].equals(asked[0]) && have[4].equals(asked[4])) return true;
		}
		return false;
	}
}
