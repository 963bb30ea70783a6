/*
 * Builds the SOAP requests that send a KOS to an XDS.b repository, either as a new document, as a
 * replacement for a document found by an earlier query, or as a Storno request for such a
 * document. Each chain of overloads fills in the defaults: a null AppcContainer, and the study's
 * StudyInstanceUID as the context id. The store paths create one submission set holding one
 * document. XDSDocumentComposer fills the document's metadata, and the submission set then takes
 * its own metadata from that document. The Storno path fills the returned submission set directly
 * from the rule, the device extension and the target document.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreDocument;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreSubmissionSet;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * Delegate following responsibilitites:
 * (a) Create a XDS.b Store Document Request
 * (b) Create a XDS.b Storno Request
 */
public class XDSStoreComposer {

	/**
	 * Same as the next overload with a null AppcContainer.
	 */
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		return createStoreReq(dstPatientId, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}
	
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		// The study UID becomes the request's context id when the caller gives none.
		String styUid = sty.getString(Tag.StudyInstanceUID); 
		return createStoreReq(dstPatientId, proxyDE, rule, oriPid,demographics, appcContainer, sty, kos, sers, styUid);
	}
	
	public static XdsStoreSoapReq createStoreReq(PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics,  AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers, 
			String contextId) throws Exception {
		
		// 1.Create the XDS.b Store Document SOAP Request
		XdsStoreSoapReq soap = new XdsStoreSoapReq(dstPatientId, false, contextId);
		// 1.a) create a submision set
		String xdsSourceId = rule.getKosXDSSourceId();
		XdsStoreSubmissionSet sub = null;
		// A source id of only whitespace counts as absent, so the no-argument addSubmissionSet is
		// used for it.
		if (xdsSourceId != null && !xdsSourceId.trim().isEmpty()) {
			sub = soap.addSubmissionSet(xdsSourceId);
		} else {
			sub = soap.addSubmissionSet();
		}
		
		// 1.b create a document with metadata
		XdsStoreDocument doc = sub.addDocument();
		// The last argument is null because this document replaces nothing. It must run before
		// adoptDocumentMetadata, which copies metadata from the document that this call fills.
		XDSDocumentComposer.createNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, null);
		// 1.c adjust the submission set metadata based on the document metadata
		sub.adoptDocumentMetadata(doc);
		
		return soap;
	}
	
	/**
	 * Same as the next overload with a null AppcContainer.
	 */
	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, 
			PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		
		return createStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}
	
	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, 
			PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		
		// As in createStoreReq, the study UID serves as the default context id.
		String styUid = sty.getString(Tag.StudyInstanceUID); 
		return createStoreReqForReplace(docToReplace, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, styUid);
	}

	public static XdsStoreSoapReq createStoreReqForReplace(XdsQueryResult docToReplace, 
			PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers, String contextId) throws Exception {
		
		// 1.Create the XDS.b Store Document SOAP Request
		XdsStoreSoapReq soap = new XdsStoreSoapReq(dstPatientId, false, contextId);
		
		// 1.a) create a submission set
		String xdsSourceId = rule.getKosXDSSourceId();
		XdsStoreSubmissionSet sub = null;
		if (xdsSourceId != null && !xdsSourceId.trim().isEmpty()) {
			sub = soap.addSubmissionSet(xdsSourceId);
		} else {
			sub = soap.addSubmissionSet();
		}
		
		// 1.b create a document with metadata, referencing the document to replace
		XdsStoreDocument doc = sub.addDocument(docToReplace.getId(), docToReplace.getVersion());
		// The document entry was already created with the replaced document's id and version. The
		// queried result is also passed on so the composer can use the existing document's data.
		XDSDocumentComposer.updateExistingKos(doc, proxyDE, rule, oriPid,
				demographics, appcContainer, sty, kos, sers, docToReplace);
		// 1.c adjust the submission set metadata based on the document metadata
		sub.adoptDocumentMetadata(doc);
		
		return soap;
	}
	
	
	/**
	 * Unlike the store paths, there is no shorter overload without an AppcContainer. The context
	 * id still defaults to the study UID.
	 */
	public static XdsStornoSoapReq createStornoReq(XdsQueryResult documentTarget, 
			PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		
		String styUid = sty.getString(Tag.StudyInstanceUID); 
		
		return createStornoReq(documentTarget, dstPatientId, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers,styUid);
	}
	
	public static XdsStornoSoapReq createStornoReq(XdsQueryResult documentTarget, 
			PixPatientId dstPatientId, XDSDeviceExtension proxyDE, IKosInfoSource rule, PixPatientId oriPid,
			PixPatientDemographics demographics, AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers, String contextId) throws Exception {
		
		// 1.Create the XDS.b Storno SOAP Request
		XdsStornoSoapReq soap = new XdsStornoSoapReq(contextId, false);
		
		// 1.a) indicate the document to cancel
		String xdsSourceId = rule.getKosXDSSourceId();
		// Marks the queried document's id for cancellation and returns the submission set that
		// carries the request's metadata.
		XdsSubmissionSet sub = soap.addDocument(documentTarget.getId());
		// With no usable source id from the rule, a fresh UUID is used instead of leaving the
		// source id unset.
		if (xdsSourceId != null && !xdsSourceId.trim().isEmpty()) {
			sub.setSubmissionSetSourceId(xdsSourceId);
		} else {
			sub.setSubmissionSetSourceId(XdsReqSoap.createUUID());
		}
		// The title is fixed, whatever the rule or the study contains.
		sub.setTitle("Storno KOS");
		
		// content type
		IHECode docTyp = proxyDE.getIHECode(rule.getKosDocType());
		
		// The content type is set only when the device extension has an IHE code for the rule's
		// KOS document type. Otherwise the request carries none.
		if (docTyp != null) {
			sub.setContentType(docTyp.schema, docTyp.code, docTyp.meaning);
		}
		
		// The author is copied from the target document rather than taken from the rule.
		XDSListComposer.appendAuthor(documentTarget, sub);
		
		// The patient id sent is the destination one, not oriPid.
		sub.setPatientId(XdsReqSoap.createPatientId(dstPatientId));
		
		return soap;
	}
}
