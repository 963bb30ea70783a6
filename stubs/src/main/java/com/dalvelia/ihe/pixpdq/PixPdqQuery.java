/*
 * Stand-in for the IHE actors' client library: a PIX or PDQ query. The actor's folder holds
 * patients.json, {"patients": [{"ids": [{"id", "domain", "domainName", "authority"}, ...],
 * "name", "birthDate", "sex"}, ...]}; a patient is found by one of its ids (id and domain).
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pix.query.PixQueryExceptionUnknownId;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.RspSoapRef;
import com.dalvelia.ihe.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PixPdqQuery<Q extends PixPdqQuerySoapReq, R extends PixPdqQuerySoapRsp<?>, P extends PixPdqPatient> {

	public static final String PatientsFile = "patients.json";

	protected final IheServer server;
	protected final boolean pdq;

	protected PixPdqQuery(IheServer server, boolean pdq) {
		this.server = server;
		this.pdq = pdq;
	}

	public abstract Q createSoap(String patientId, String domainId) throws ReqSoapExceptionMissingValue;

	public PixPdqPatient[] query(PixPdqQuerySoapReq req) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException {
		return query(req, null);
	}

	/**
	 * The patients having the queried id, with their ids of the asked domains (PDQ: and their
	 * demographics). PIX answers an unknown id with PixQueryExceptionUnknownId, PDQ with no patient.
	 */
	public PixPdqPatient[] query(PixPdqQuerySoapReq req, RspSoapRef ref) throws IheServerExceptionConnectFailed, IheServerExceptionIoFailed, RspSoapException {
		XmlNode rsp = new XmlNode(req.name + "Response");
		List<PixPdqPatient> hits = new ArrayList<PixPdqPatient>();
		try {
			// Patients are read from patients.json in the configured local folder in this stub,
			// and the answer XML is built here from the matching patients, whereas a real PIX or
			// PDQ query sends its request to a remote actor and parses the answer that actor
			// returns.
			JSONArray patients = server.readJson(PatientsFile).optJSONArray("patients");
			for (Object o : patients == null ? new JSONArray() : patients) {
				JSONObject pat = (JSONObject) o;
				JSONArray answered = new JSONArray();
				List<PixPatientId> ids = new ArrayList<PixPatientId>();
				boolean found = false;
				for (Object i : pat.getJSONArray("ids")) {
					JSONObject id = (JSONObject) i;
					String domainId = id.getString("domain");
					PixDomain domain = PixDomain.get(domainId, id.optString("domainName", null));
					PixPatientId pid = new PixPatientId(id.getString("id"), domain, id.optString("authority", domain.getName()));
					found |= pid.getId().equals(req.patientId) && domainId.equals(req.domainId);
					if (req.domainIds.isEmpty() || req.domainIds.contains(domainId)) {
						ids.add(pid);
						answered.put(id);
					}
				}
				if (!found) continue;
				PixPatientDemographics dem = pdq ? new PixPatientDemographics(pat.optString("name", null), pat.optString("birthDate", null), pat.optString("sex", null)) : null;
				hits.add(new PixPdqPatient(ids.toArray(new PixPatientId[ids.size()]), dem));
				rsp.add(XmlNode.of("Patient", (pdq ? dem.asJson() : new JSONObject()).put("id", answered)));
			}
		} catch (JSONException | ClassCastException e) {
			throw new IheServerExceptionIoFailed("Invalid " + PatientsFile + " at " + server.getUrl(), e);
		}
		String error = hits.isEmpty() && !pdq ? "Unknown patient id " + req.patientId + " in domain " + req.domainId : null;
		rsp.attr("status", error == null ? "Success" : "Failure");
		if (error != null) rsp.add(new XmlNode("Error")).text(error);
		if (ref != null) ref.rspSoap = new PixPdqQuerySoapRsp<P>(req.getContextId(), rsp);
		if (error != null) throw new PixQueryExceptionUnknownId(error);
		return hits.toArray(new PixPdqPatient[hits.size()]);
	}
}
