package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.utils.CharValidator;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.dicom.util.DcmValue;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.util.DateUtil;
import com.dalvelia.ihe.util.MimeType;
import com.dalvelia.ihe.util.ReferenceIdListUtil;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq;
import com.dalvelia.utils.arrays.Arr;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that fill XDS store and update documents for a DICOM KOS. They take the data from
 * the study, KOS and series attributes and from the rule settings.
 */
public class XDSDocumentComposer {
	
	protected static final Logger LOG = LoggerFactory.getLogger(XDSDocumentComposer.class);
	
	/**
	 * Fill KOS-Document with data
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param oriPid
	 * @param demographics
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @throws Exception
	 */
	public static void fillNewKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final PixPatientId oriPid, final PixPatientDemographics demographics, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {
		// Same as the full variant without an APPC container.
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId);
	}
	
	/**
	 * Fill KOS-Document with data
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param oriPid
	 * @param demographics
	 * @param appcContainer
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @throws Exception
	 */
	public static void fillNewKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final PixPatientId oriPid, final PixPatientDemographics demographics,
			final AppcContainer appcContainer, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {
		
		//Document UniqueId
		//SOPInstanceUID hinzufuegen, dabei pruefen ob vorhanden
		String sopInstanceUID = kos.getString(Tag.SOPInstanceUID);
		if (sopInstanceUID != null && !sopInstanceUID.trim().isEmpty()) {
			final String documentUniqueIdOID = rule.getKosXDSDocumentUniqueIdOID();
			if (documentUniqueIdOID != null && !documentUniqueIdOID.trim().isEmpty()) {
				// With an OID configured the unique id becomes OID + "^" + SOP Instance UID, for
				// example "1.2.3^1.2.3.4.5". Without one the plain UID is used. A blank SOP
				// Instance UID leaves the document id unset.
				sopInstanceUID = documentUniqueIdOID + "^" + sopInstanceUID;  // documentEntry.uniqueId
			}
			
			doc.setDocumentId(sopInstanceUID);
		}
		
		//SetDocumentId, Wenn kein OID vorhanden, dann UID nehmen
		if (sopInstanceUID != null && !sopInstanceUID.trim().isEmpty()) {
			doc.setDocumentId(sopInstanceUID);
		}			
		
		//KOS Datum und Uhrzeit (lokal)
		final Date styDate = DcmValue.getStudyDateTimeD(sty);
		if (styDate != null) {
			// The study date and time is taken as local time and stored as UTC. It serves as both
			// creation time and service start time. Without a study date neither is set.
			final String styDateString = DateUtil.formatDateTime(DateUtil.local2utc(styDate));
			
			doc.setCreationTime(styDateString);
			doc.setServiceStartTime(styDateString);
		}
		
		//Document Data
		doc.setData(new XdsStoreSoapReq.XdsStoreDataByteArray(KosCreator.convert(kos)));
		
		//StudyInstanceUID setzen
		final String styUid = sty.getString(Tag.StudyInstanceUID);
		// Whether the Study Instance UID is appended is decided by the rule.
		doc.setStudyInstanceUid(styUid, false, false, rule.isKosAppendStudyInstanceUID());
		
		//MimeType setzen
		doc.setMimeType(MimeType.KOS);
		
		//LanguageCode setzen
		doc.setLanguageCode(rule.getKosLanguageCode());
		
		//SourcePatientId setzen
		doc.setSourcePatientId(oriPid);
		
		//SourcePatientInfo setzen
		if (demographics != null)
			doc.setSourcePatientInfo(oriPid, demographics);
		
		//KOS Class setzen
		final IHECode docCls = proxyDE.getIHECode(rule.getKosDocClass());
		// Codes that the device extension does not know are skipped without error, and the
		// attribute stays unset.
		if (docCls != null)
			doc.setDocumentClass(docCls.schema, docCls.code, docCls.meaning);
		
		//KOS Type setzen
		final IHECode docTyp = proxyDE.getIHECode(rule.getKosDocType());
		if (docTyp != null)
			doc.setDocumentType(docTyp.schema, docTyp.code, docTyp.meaning);
		
		//KOS Function setzen
		final IHECode docFun = proxyDE.getIHECode(rule.getKosDocFunction());
		if (docFun != null)
			doc.setDocumentFunction(docFun.schema, docFun.code, docFun.meaning);
		
		//KOS Confidentiality setzen
		final IHECode docCon = proxyDE.getIHECode(rule.getKosDocConfidentiality());
		if (docCon != null)
			doc.setDocumentConfidentiality(docCon.schema, docCon.code, docCon.meaning);
		
		//KOS Faclity setzen
		final IHECode docFac = proxyDE.getIHECode(rule.getKosDocFacility());
		if (docFac != null)
			doc.setDocumentFacility(docFac.schema, docFac.code, docFac.meaning);
		
		//Authors setzen
		XDSListComposer.appendAuthor(doc, rule, sty, kos, sers);
		
		//AccessionNumbers setzen
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		
		//CustomReferenceIds hinzufuegen
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		
		//Reference-Id Set-Id addieren
		XDSListComposer.appendRefIdSetId(doc, rule, sty, kos, sers, refIdEntrySetId);
		
		//CustomFlags setzen
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);
		
		//Acquisition Modalities setzen
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		
		//Anatomic Regions setzen
		XDSListComposer.appendAnatomicRegions(doc, sty, rule);

		//Appc Codes
		if (rule.isKosAppendAPPCCodes()) {
			// setTitle and setDescription at the end read the event code list of doc. They must
			// stay after every appender in this method, or the ELGA title fallback sees no codes.
			XDSListComposer.appendAPPCCodesFromCodeServer(doc, proxyDE, rule, appcContainer, sty, kos, sers);
		}
		
		//Eventcodes setzen
		XDSListComposer.appendEventCodes(doc, rule, sty, kos, sers);
		
		//Title setzen -> nach EventCodes
		setTitle(doc, rule, sty, kos, sers);
		
		//Description setzen -> nach EventCodes
		setDescription(doc, proxyDE, rule, sty, kos, sers);
	}
	
	/**
	 * Create KOS-Document for new KOS
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param oriPid
	 * @param demographics
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @throws Exception
	 */
	public static void createNewKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final PixPatientId oriPid, final PixPatientDemographics demographics, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {
		// Same as the full variant without an APPC container.
		createNewKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId);
	}
	
	/**
	 * Create KOS-Document for new KOS
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param oriPid
	 * @param demographics
	 * @param appcContainer
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @throws Exception
	 */
	public static void createNewKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final PixPatientId oriPid, final PixPatientDemographics demographics, final AppcContainer appcContainer, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {
		
		//KOS mit allen Daten fuellen
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId);
		
		//SOO einmalig setzen wenn configged
		XDSListComposer.appendSOOForNotAllowedInstitutionName(doc, rule, sty, kos, sers);
	}

	/**
	 * An update keeps the identity of the registry entry being replaced. The own-document set id
	 * and the SOO slot are read from the old query result and not computed anew. createNewKos
	 * instead derives the SOO through appendSOOForNotAllowedInstitutionName.
	 */
	public static void updateExistingKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final PixPatientId oriPid, final PixPatientDemographics demographics, final AppcContainer appcContainer, final Attributes sty, final Attributes kos, final List<Attributes> sers, final XdsQueryResult docOld) throws Exception {
		//Daten aus XdsRegistryQueryResultOld ziehen (setId, SOO, ...)
		final String[] refIdEntrySetId = ReferenceIdListUtil.getReferenceIdEntryParsed(docOld.getReferenceIdList(), "urn:elga:iti:xds:2014:ownDocument_setId");
		// The SOO value is later written back to the new document with the same slot name.
		final String elgaSoo = docOld.getAdditionalSlotValue("urn:ts-noebis:elgaSOO");
		
		//KOS Document updaten
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId, elgaSoo);
	}
	
	/**
	 * Update existing KOS-Document
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @throws Exception
	 */
	public static void updateExistingKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule,
			final PixPatientId oriPid, final PixPatientDemographics demographics, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {
		//KOS Document updaten
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId, null);
	}
	
	/**
	 * Update existing KOS-Document
	 * 
	 * @param doc
	 * @param proxyDE
	 * @param rule
	 * @param appcContainer
	 * @param sty
	 * @param kos
	 * @param sers
	 * @param refIdEntrySetId
	 * @param elgaSoo
	 * @throws Exception
	 */
	public static void updateExistingKos(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule,
			final PixPatientId oriPid, final PixPatientDemographics demographics,
			final AppcContainer appcContainer, final Attributes sty, final Attributes kos, final List<Attributes> sers, final String[] refIdEntrySetId, final String elgaSoo) throws Exception {
		
		//KOS mit allen Daten fuellen
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId);
		
		//SOO setzen
		doc.setAdditionalSlotValue("urn:ts-noebis:elgaSOO", elgaSoo, true);
	}
	
	/**
	 * Metadata update variant without an APPC container.
	 */
	public static void updateExistingKos(final XdsUpdateSoapReq.XdsUpdateDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule,
			final PixPatientId oriPid, final PixPatientDemographics demographics, final Attributes sty, final Attributes kos, final List<Attributes> sers) throws Exception {
		//KOS Document updaten
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}
	
	/**
	 * Metadata update of an existing entry. Title and description are set directly without the
	 * ELGA fallback. Event codes, the reference set id and the document data are not touched.
	 */
	public static void updateExistingKos(final XdsUpdateSoapReq.XdsUpdateDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule,
			final PixPatientId oriPid, final PixPatientDemographics demographics,
			final AppcContainer appcContainer, final Attributes sty, final Attributes kos, final List<Attributes> sers) throws Exception {
		
		//Patient Id setzen
		doc.setSourcePatientId(oriPid);
		
		//SourcePatientInfo setzen
		if (demographics != null)
			doc.setSourcePatientInfo(oriPid, demographics);
		
		//Title setzen
		doc.setTitle(Arr.convertArrayToDelimitedString(CharValidator.validate(VarFiller.fill(rule.getKosTitle(), kos, sty, sers))));
		
		//Description setzen
		doc.setDescription(Arr.convertArrayToDelimitedString(CharValidator.validate(VarFiller.fill(rule.getKosDescription(), kos, sty, sers))));
		
		//Authors setzen
		doc.clearAuthors();
		// Authors are cleared above first, so this replaces the author list instead of adding to
		// the one already on the entry.
		XDSListComposer.appendAuthor(doc, rule);
		
		//AccessionNumbers setzen
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		
		//CustomReferenceIds hinzufuegen
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		
		//CustomFlags setzen
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);
		
		//Acquisition Modalities setzen
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		
		//Anatomic Regions setzen
		XDSListComposer.appendAnatomicRegions(doc, sty, rule);
		
		//Appc Codes
		if (rule.isKosAppendAPPCCodes()) {
			// APPC codes are only added when the rule enables them, as in fillNewKos.
			XDSListComposer.appendAPPCCodesFromCodeServer(doc, proxyDE, rule, appcContainer, sty, kos, sers);
		}
	}
	
	//helper
	protected static void setTitle(final XdsStoreSoapReq.XdsStoreDocument doc, final IKosInfoSource rule, final Attributes sty, final Attributes kos, final List<Attributes> sers) throws ConfigurationException {
		
		// The isTraceEnabled guards avoid building the log strings when trace logging is off.
		if (LOG.isTraceEnabled()) LOG.trace("SetTitle");
		
		// The title is filled with flags (false, false). The update path fills it with the default
		// overload and skips the ELGA fallback entirely.
		String titleToSet = Arr.convertArrayToDelimitedString(CharValidator.validate(VarFiller.fill(rule.getKosTitle(), kos, sty, sers, false, false)));
		
		if (LOG.isTraceEnabled()) LOG.trace("TitleToSet: '" + titleToSet + "'");
		
		final boolean isKosElgaTitle = rule.isKosElgaTitle();
		if (LOG.isTraceEnabled()) LOG.trace("IsKosElgaTitle: " + isKosElgaTitle);
		
		// Under the ELGA title rule the configured title is kept when it is not blank. A blank
		// title is replaced by the distinct modalities of the study or series. A non-blank
		// description is then appended to the title. If the description is blank, the APPC display
		// names from the event codes replace the title.
		if (isKosElgaTitle) {
			//Wenn Title leer ist, dann wird dieser nach fix definierten Regularien gebildet
			if (titleToSet == null || titleToSet.trim().isEmpty()) {
				
				if (LOG.isTraceEnabled()) LOG.trace("TitleToSet is empty -> do Elga-Fallback");
				
				//Get Modalities from Study / Series
				final String[] modalities = XDSListComposer.getModalitiesFromStudyOrSeries(sty, sers);
				if (LOG.isTraceEnabled()) LOG.trace("Modalities: " + Arrays.toString(modalities));
				
				//Count unique modalities
				final HashSet<String> uniqueValues = new HashSet<String>(0);
				if (modalities != null && modalities.length > 0) {
					for (final String currentModality : modalities) {
						uniqueValues.add(currentModality);
					}
				}
				
				if (LOG.isTraceEnabled()) LOG.trace("Unique Modalities: " + uniqueValues.toString());
				
				//Build String with modalities, comma-delimited
				if (uniqueValues != null && !uniqueValues.isEmpty()) {
					final StringBuilder sb = new StringBuilder(0);
					
					final Iterator<String> iterator = uniqueValues.iterator();
					while (iterator.hasNext()) {
						final String currentModality = iterator.next();
						sb.append(currentModality);
						
						// The comma goes only between entries, never after the last one.
						if (iterator.hasNext())
							sb.append(",");
					}
					
					titleToSet = sb.toString();
					
					if (LOG.isTraceEnabled()) LOG.trace("TitleToSet-Fallback: '" + titleToSet + "'");
				}
			}
			
			//Description-Inhalt vergleichen (wenn leer, dann EventCode, wenn nicht-leer, dann Description)
			String descriptionToSet = Arr.convertArrayToDelimitedString(CharValidator.validate(VarFiller.fill(rule.getKosDescription(), kos, sty, sers)));
			// This call uses the default VarFiller.fill overload. The description stored by
			// setDescription uses the (false, true) variant, so the two texts can differ.
			if (LOG.isTraceEnabled()) LOG.trace("DescriptionToSet: '" + descriptionToSet + "'");
			
			if (descriptionToSet != null && !descriptionToSet.trim().isEmpty()) {
				//Wenn Description-Wert gefuellt, dann als Title mit Delimiter
				
				final String elgaTitleDelimiter = rule.getKosElgaTitleDelimiter();
				if (LOG.isTraceEnabled()) LOG.trace("ElgaTitleDelimiter: '" + elgaTitleDelimiter + "'");
				
				// A null delimiter falls back to " - ", so title "CT,MR" with description "Thorax"
				// becomes "CT,MR - Thorax". An empty delimiter is used as is and gives
				// "CT,MRThorax".
				if (elgaTitleDelimiter != null)
					titleToSet += elgaTitleDelimiter + descriptionToSet;
				else
					titleToSet += " - " + descriptionToSet;
			} else {
				
				if (LOG.isTraceEnabled()) LOG.trace("DescriptionToSet is empty -> do Elga-Fallback");
				
				//Wenn Description-Wert leer, dann EventCodes (!) hinzufuegen
				final List<ReqSoapClassification> eventCodes = doc.getEventCodeList();
				if (eventCodes != null && !eventCodes.isEmpty()) {
					final StringBuilder sb = new StringBuilder(0);
					
					// Entries from other coding schemes are skipped, so the separator depends on
					// the count of matches found, not on the loop index i.
					int counterFoundAPPC = 0;
					for (int i = 0; i < eventCodes.size(); i++) {
						final ReqSoapClassification currentEventCode = eventCodes.get(i);
						
						//Nur Appc-Codes "abschippern"
						if ("urn:oid:1.2.40.0.34.5.38".equalsIgnoreCase(currentEventCode.getCodingScheme())) {
							//DisplayWert in Title schreiben
							final String currentAppcDisplay = currentEventCode.getCodeName();
							
							if (LOG.isTraceEnabled()) LOG.trace("Adding APPCCode-Display: '" + currentAppcDisplay + "'");
							
							//Wenn nicht der erste Eintrag (APPCCode), dann Zeichen "," (Komma) voranstellen
							if (counterFoundAPPC != 0)
								sb.append(",");
							
							sb.append(currentAppcDisplay);
							counterFoundAPPC++;
						}
					}
					
					descriptionToSet = sb.toString();
				}
				
				if (LOG.isTraceEnabled()) LOG.trace("DescriptionToSet-Fallback: '" + descriptionToSet + "'");
				
				// In this branch the APPC names replace the title rather than extend it. If no
				// APPC code matched, the title from above stays unchanged.
				if (descriptionToSet != null && !descriptionToSet.trim().isEmpty())
					titleToSet = descriptionToSet;
				else
					if (LOG.isTraceEnabled()) LOG.trace("DescriptionToSet-Fallback did not provide a value -> do not use it");
			}
		}
		
		if (LOG.isTraceEnabled()) LOG.trace("TitleToSet-Final: '" + titleToSet + "'");
		
		//Title setzen
		doc.setTitle(titleToSet);
	}
	
	//helper
	protected static void setDescription(final XdsStoreSoapReq.XdsStoreDocument doc, final XDSDeviceExtension proxyDE, final IKosInfoSource rule, final Attributes sty, final Attributes kos, final List<Attributes> sers) throws ConfigurationException {
		
		if (LOG.isTraceEnabled()) LOG.trace("SetDescription");
		
		final String descriptionToSet = Arr.convertArrayToDelimitedString(CharValidator.validate(VarFiller.fill(rule.getKosDescription(), kos, sty, sers, false, true)));
		
		if (LOG.isTraceEnabled()) LOG.trace("DescriptionToSet-Final: '" + descriptionToSet + "'");
		
		//Description setzen
		doc.setDescription(descriptionToSet);
	}
}
