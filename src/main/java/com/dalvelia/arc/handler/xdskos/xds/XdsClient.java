/*
 * Finds KOS documents for a study in the XDS registry and withdraws such a document. queryAll runs
 * one registry query per candidate XDS patient id, in order, records each request's XML in the
 * transaction data when it is given, and stops at the first id with a non-empty result.
 * deleteDocument records an A2R2 "delete" value and then, following the rule's isKosDeleteDocument
 * flag, sends either a delete request to the repository-delete endpoint or a storno (deprecate)
 * request built by XDSStoreComposer. The short deleteDocument overload takes all of its inputs
 * from a TransactionDataKosHandler.
 */
package com.dalvelia.arc.handler.xdskos.xds;

import com.dalvelia.arc.handler.a2r2.A2R2ValuesFiller;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.transaction.TransactionDataKosHandler;
import com.dalvelia.arc.handler.xds.IheEnvironment;
import com.dalvelia.arc.handler.xds.XDSStoreComposer;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.xds.delete.XdsDelete;
import com.dalvelia.ihe.xds.delete.XdsDeleteSoapReq;
import com.dalvelia.ihe.xds.query.XdsQuery;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQuerySoapReq;
import com.dalvelia.ihe.xds.storno.XdsStorno;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;

import java.util.Arrays;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XdsClient 
{
	protected static final Logger Log = LoggerFactory.getLogger(XdsClient.class);
	
	/**
	 * Holds the patient id last queried and its result; one instance is reused across the loop, so
	 * both fields are overwritten on each pass.
	 */
	public static class QueryHit
	{
		public XdsQueryResult [] qryRes;
		public PixPatientId xdsPid;
	}
	
	// -----
	
	/**
	 * XDS Registry query for given patientids and StudyInstanceUID
	 * @param env
	 * @param transData
	 * @param xdsPids
	 * @param styUid
	 * @return QueryHit
	 * @throws Exception
	 */
	public static QueryHit queryAll(IheEnvironment env, TransactionDataKosHandler transData, PixPatientId[] xdsPids, String styUid) throws Exception
	{
		// Delegates with doLegacyQuery set to false.
		return queryAll(env, transData, xdsPids, styUid, false);
	}
	
	/**
	 * XDS Registry query for given patientids and StudyInstanceUID
	 * @param env
	 * @param transData
	 * @param xdsPids
	 * @param styUid
	 * @param doLegacyQuery
	 * @return QueryHit
	 * @throws Exception
	 */
	public static QueryHit queryAll(IheEnvironment env, TransactionDataKosHandler transData, PixPatientId[] xdsPids, String styUid, boolean doLegacyQuery) throws Exception 
	{
		if (Log.isTraceEnabled())
			Log.trace("QueryAll");
		
		QueryHit hit = new QueryHit();
		
		// An empty xdsPids array skips the loop, returning a hit whose two fields are both null.
		for(int i=0; i<xdsPids.length; i++) 
		{
			PixPatientId xdsPid = xdsPids[i];

			XdsQuery qry = new XdsQuery(env.srvXdsReg);
		    XdsQuerySoapReq req = qry.createSoapKosRefIdListEntry(xdsPid, styUid);
		    // The study UID also serves as the request's context id.
		    req.setContextId(styUid);

		    // transData is optional; when null, no request XML is recorded.
		    if (transData != null)
		    	transData.addXdsQueryRequest(req.toXml());
	    		    	
		    hit.xdsPid = xdsPid;
	    	hit.qryRes = qry.queryKos(req, styUid);
	    	
	    	if (Log.isDebugEnabled()) 
	    	{
	    		Log.debug("xdsPid: " + hit.xdsPid);
	    		Log.debug("qryRes: " + Arrays.toString(hit.qryRes));
	    		if (hit.qryRes != null)
	    			Log.debug("qryRes.length: " + hit.qryRes.length);
	    	}
	    		
	    	// Stops at the first id that yields results: for ids [P1, P2] where P1 returns an
	    	// empty array and P2 one result, hit.xdsPid is P2; if none match, the hit keeps the
	    	// last id and its null or empty result.
	    	if (hit.qryRes != null && hit.qryRes.length > 0)
	    		break;
		}
		
		return hit;
	}
	
	// -----

	public static void deleteDocument(TransactionDataKosHandler transData, XdsQueryResult documentToDelete, PixPatientId xdsPid, String styUid) throws Exception 
	{
		// Every argument comes from transData, so it must not be null.
		deleteDocument(transData.getXdsDeviceExtension(), transData.getEnv(), documentToDelete, xdsPid, transData.getRuleKos(), transData.getOriPid(), transData.getPatientDemographics(), transData.getAppcContainer(), transData.getSty(), transData.getKos(), transData.getSers(), styUid, transData.getA2r2ValuesFiller());
	}
	
	/**
	 * Deletes KOS from XDS Registry.
	 * Performs an XDS Deprecate (storno) or delete if configured.
	 * @param xdsDE
	 * @param env
	 * @param documentToDelete
	 * @param xdsPid
	 * @param rule
	 * @param oriPid
	 * @param demographics
	 * @param appcContainer
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param styUid
	 * @param a2r2ValuesFiller
	 * @throws Exception
	 */
	public static void deleteDocument(XDSDeviceExtension xdsDE, IheEnvironment env, XdsQueryResult documentToDelete, PixPatientId xdsPid, IKosInfoSource rule, PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers, String styUid, A2R2ValuesFiller a2r2ValuesFiller) throws Exception 
	{
		if (Log.isTraceEnabled())
			Log.trace("DeleteDocument");

		boolean deleteDocument = rule.isKosDeleteDocument();
		
		if (Log.isDebugEnabled())
			Log.debug("XdsDelete enabled: " + deleteDocument);
		
		// The value is added before either request is sent, so it is recorded even when sending
		// fails.
		a2r2ValuesFiller.addA2R2ValueDicom("delete", "1", true);	
		
		if (deleteDocument)
		{
			if (Log.isDebugEnabled())
				Log.debug("Use XdsDelete");
			
			XdsDeleteSoapReq soap = new XdsDeleteSoapReq();
			soap.setContextId(styUid);
			// The request carries the single document found by the query.
			soap.add(documentToDelete);
			
			// The delete goes to the repository-delete server, a different endpoint from the
			// storno server below.
			XdsDelete snd = new XdsDelete(env.srvXdsRepDel);
			snd.delete(soap);
		}
		else
		{
			if (Log.isDebugEnabled())
				Log.debug("Use XdsDeprecate");
			
			// The deprecate request is built from the study, KOS and series attributes together
			// with the original id, the XDS id and the demographics.
			XdsStornoSoapReq soap = XDSStoreComposer.createStornoReq(documentToDelete, xdsPid, xdsDE, rule, oriPid, demographics, null, sty, kos, sers, styUid);
			
			XdsStorno snd = new XdsStorno(env.srvXdsStorno);
			snd.storno(soap);
		}
	}
}
