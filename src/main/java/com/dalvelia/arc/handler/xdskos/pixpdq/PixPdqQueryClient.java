/*
 * Looks up a patient in a PIX or PDQ manager and narrows its cross-referenced ids to the XDS
 * affinity domain and the rule's assigning authority. retrievePixPatientId builds a query through
 * PixPdqQueryCreator, with the pdq flag choosing its kind, limits the request to
 * env.xdsPatientIdDomain and accepts at most one patient. retrieveAndFilterPixPatientId then
 * filters that patient's ids and writes the filtered list back onto the patient. The not-found,
 * multiple-patient, unknown-id and empty-filter cases surface as DicomServiceException with
 * ProcessingFailure status, while server and SOAP exceptions pass through. All methods are static,
 * and the logger is the only shared state.
 */
package com.dalvelia.arc.handler.xdskos.pixpdq;

import com.dalvelia.arc.handler.IArcHandlerInfoSource;
import com.dalvelia.arc.handler.pixpdq.PixPdqQueryCreator;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xdskos.IPatientIdInfoSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pix.query.PixQueryExceptionUnknownId;
import com.dalvelia.ihe.pixpdq.PixPdqPatient;
import com.dalvelia.ihe.pixpdq.PixPdqQuery;
import com.dalvelia.ihe.pixpdq.PixPdqQueryExceptionUnknownId;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapReq;
import com.dalvelia.ihe.pixpdq.PixPdqQuerySoapRsp;
import com.dalvelia.ihe.server.IheServerExceptionConnectFailed;
import com.dalvelia.ihe.server.IheServerExceptionHttpError;
import com.dalvelia.ihe.server.IheServerExceptionIoFailed;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;

import org.dcm4che3.net.Status;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PixPdqQueryClient
{
	protected static final Logger Log = LoggerFactory.getLogger(PixPdqQueryClient.class);

	// -----

	/**
	 * Retrieves patient by patient id (pdq=true)
	 * @param env
	 * @param patId
	 * @param rule
	 * @param styUid
	 * @return PixPdqPatient
	 * @throws Exception
	 */
	public static PixPdqPatient retrievePixPatientId(IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid) throws Exception
	{
		// Defaults pdq to true, so the PDQ form of the query is used.
		return retrievePixPatientId(env, patId, rule, styUid, true);
	}
	
	public static PixPdqPatient retrievePixPatientId(IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid, boolean pdq) throws Exception
	{
		// The rule supplies the patient id domain that patId belongs to, which is sent with the
		// query.
		IPatientIdInfoSource rulePat = rule.getInfoSource(IPatientIdInfoSource.class);
		
		try 
		{		
			if (Log.isDebugEnabled())
				Log.debug("{} - {}: Query for PACS PatientId {} in domain {}", rule.getCommonName(), styUid, patId, rulePat.getPatientIdDomain());
			
			// The request carries styUid as its context id. The result is null when the query
			// yields no patient array, which fails as a patient not found.
			PixPdqPatient patient = queryPatient(env, patId, rulePat, styUid, pdq);
			if (patient == null)
				throw new DicomServiceException(Status.ProcessingFailure, "Patient not found in PIX Manager");
			// A patient built from an empty result has a zero-length array here, so the loop below
			// logs nothing and the caller gets a patient with no ids.
			PixPatientId[] pixIds = patient.getPatientIds();
			
			if (Log.isDebugEnabled()) 
			{
				Log.debug("{} - {}: Query for PACS PatientId {} found {} hits:", rule.getCommonName(), styUid, patId, pixIds.length);
				for(int i=0; i<pixIds.length; i++) 
					Log.debug("  " + pixIds[i]);
			}

			return patient;
		} 
		catch (PixQueryExceptionUnknownId e) 
		{
			// Only this exception type is translated here, keeping its message;
			// PixPdqQueryExceptionUnknownId is already converted inside queryPatient, and other
			// exceptions propagate unchanged.
			throw new DicomServiceException(Status.ProcessingFailure, e.getMessage());
		}
	}
	
	// -----
	
	/**
	 *  Retrieves patient data; uses pdq
	 * @param env
	 * @param patId
	 * @param rule
	 * @param styUid
	 * @return PixPdqPatient
	 * @throws Exception
	 */
	public static PixPdqPatient retrieveAndFilterPixPatientId(IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid) throws Exception
	{
		// Defaults pdq to true, like the single-lookup overload.
		return retrieveAndFilterPixPatientId(env, patId, rule, styUid, true);
	}
	
	/**
	 * Retrieve and filter patients related to patid.
	 * @param env
	 * @param patId
	 * @param rule
	 * @param styUid
	 * @param pdq
	 * @return PixPdqPatient
	 * @throws Exception
	 */
	public static PixPdqPatient retrieveAndFilterPixPatientId(IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid, boolean pdq) throws Exception
	{
		PixPdqPatient patient = retrievePixPatientId(env, patId, rule, styUid, pdq);
		// Passing true replaces the patient's ids with the filtered list; if filtering leaves
		// nothing, this throws and no patient is returned.
		filterPatientIds(patient, env, patId, rule, styUid, true);
		return patient;
	}
	
	/**
	 * With overridePatientIds false the patient is left untouched, and the caller only receives
	 * the filtered array.
	 */
	protected static PixPatientId[] filterPatientIds(PixPdqPatient patient, IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid, boolean overridePatientIds) throws Exception 
	{
		PixPatientId[] pixIdsFiltered = filterPatientIds(patient.getPatientIds(), env, patId, rule, styUid);
		if (overridePatientIds)
			patient.setPatientIds(pixIdsFiltered);
		return pixIdsFiltered;
	}
	
	// ------
	
	/**
	 * Filters patient list by XDS domain and domain namespace.
	 * @param pixIds
	 * @param env
	 * @param patId
	 * @param rule
	 * @param styUid
	 * @return PixPatientId[]
	 * @throws Exception
	 */
	protected static PixPatientId[] filterPatientIds(PixPatientId[] pixIds, IheEnvironment env, String patId, IArcHandlerInfoSource rule, String styUid) throws Exception
	{
		IPatientIdInfoSource rulePat = rule.getInfoSource(IPatientIdInfoSource.class);
		
		try
		{
			// Filters run in sequence: first keep ids whose domain equals the XDS domain, then
			// keep those whose assigning authority name equals the rule's namespace; an id must
			// pass both to survive.
			pixIds = PixPatientId.filterByDomainIds(pixIds, new String[] { env.xdsPatientIdDomain });
			pixIds = PixPatientId.filterByAssigningAuthorityNames(pixIds, new String[] { rulePat.getPatientIdNamespace() });
			
			if (Log.isDebugEnabled()) {
				Log.debug("{} - {}: Filtering PACS PatientIds for XDS domain ({}) and Assigning Authority domain ({}) results in {} hits:", rule.getCommonName(), styUid, env.xdsPatientIdDomain, rulePat.getPatientIdNamespace(), pixIds.length);
				for(int i=0; i<pixIds.length; i++) 
					Log.debug("  " + pixIds[i]);
			}
			
			// An empty result after both filters means the PACS id has no counterpart in the XDS
			// domain for this authority, which fails the lookup.
			if (pixIds.length == 0) {
				Log.warn("{} - {}: PACS PatientId {} in PatientDomain {} is not found in XDS domain {} and Assigning Authority domain ({}):", rule.getCommonName(), styUid, patId, rulePat.getPatientIdDomain(), env.xdsPatientIdDomain, rulePat.getPatientIdNamespace());
				throw new DicomServiceException(Status.ProcessingFailure, "Patient not found in PIX Manager");
			}
			
			return pixIds;
		}
		catch (Exception e)
		{
			// Every exception in the try block, including the not-found one thrown just above, is
			// rethrown as a new ProcessingFailure DicomServiceException carrying only the message.
			throw new DicomServiceException(Status.ProcessingFailure, e.getMessage());
		}
	}
	
	// ------
	
	protected static PixPdqPatient queryPatient(IheEnvironment env, String patId, IPatientIdInfoSource rulePat, boolean pdq) throws DicomServiceException, IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException, ReqSoapExceptionMissingValue
	{
		// A null context id means the request goes out without one.
		return queryPatient(env, patId, rulePat, null, pdq);
	}
	
	protected static PixPdqPatient queryPatient(IheEnvironment env, String patId, IPatientIdInfoSource rulePat, String contextId, boolean pdq) throws DicomServiceException, IheServerExceptionIoFailed, IheServerExceptionConnectFailed, IheServerExceptionHttpError, PixPdqQueryExceptionUnknownId, RspSoapException, ReqSoapExceptionMissingValue
	{
		PixPdqPatient patient = null;
		
		// The creator picks the query implementation from env and the pdq flag; the wildcard types
		// let either PIX or PDQ request/response classes be used.
		PixPdqQuery<? extends PixPdqQuerySoapReq, ? extends PixPdqQuerySoapRsp<?>, ? extends PixPdqPatient> query = PixPdqQueryCreator.create(env, pdq);
		PixPdqQuerySoapReq req = query.createSoap(patId, rulePat.getPatientIdDomain());
		
		// Blank or whitespace-only context ids are skipped rather than sent.
		if (contextId != null && !contextId.trim().isEmpty())
			req.setContextId(contextId);
		
		// Restricts the returned ids to the XDS patient id domain on the manager side, before the
		// local filtering done later.
		req.filterByDomainId(env.xdsPatientIdDomain);
		PixPdqPatient[] patients = null;
		try
		{
			patients = query.query(req);
		}
		catch (PixPdqQueryExceptionUnknownId e)
		{
			// An unknown id becomes a ProcessingFailure with the original message.
			throw new DicomServiceException(Status.ProcessingFailure, e.getMessage());
		}
		
		// A null array leaves patient null, which retrievePixPatientId reports as not found.
		if (patients != null) {
			if (patients.length == 0)
			{
				// Zero patients is not an error here: it yields a patient with no ids, and the
				// failure comes later from the empty filter result.
				patient = new PixPdqPatient(new PixPatientId[0]); // initialize with empty PatientIds
			}
			else if (patients.length > 1)
			{
				// Each of the several patients is logged before failing, so the ambiguous matches
				// can be inspected; for example two results log entries [0] and [1], then throw.
				Log.warn("Multiple patients found ( {} )", patients.length);
				for (int i = 0; i < patients.length; i++)
				{
					PixPdqPatient currentPatient = patients[i];
					Log.warn("Patient [" + i + "]");
					Log.warn("\n" + currentPatient.toString());
				}				
				throw new DicomServiceException(Status.ProcessingFailure, "More than one patient found");
			}
			else
				patient = patients[0];
		}
		return patient;
	}
}
