/*
 * Builds XDS registry metadata for a key-object document from DICOM study, KOS and series
 * attributes. The work is driven by an IKosInfoSource rule and by code lookups on the
 * XDSDeviceExtension. fillNewKos does the store-side work shared by create and replace: document
 * id, times, serialized payload, patient ids, classification codes, list slots through
 * XDSListComposer, and finally title and description. createNewKos then adds an SOO slot, while
 * the store-side updateExistingKos overloads reuse an SOO value and a set id taken from the
 * previous registry entry. The XdsUpdateDocument overload only rewrites patient, title,
 * description, authors and list slots.
 */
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
import com.dalvelia.ihe.util.NameUtil;
import com.dalvelia.ihe.util.ReferenceIdListUtil;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreDataByteArray;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq.XdsStoreDocument;
import com.dalvelia.ihe.xds.update.XdsUpdateSoapReq.XdsUpdateDocument;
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

public class XDSDocumentComposer
{
	/**
	 * Most output is at trace level and guarded by isTraceEnabled, so the concatenated messages
	 * are only built when tracing is on.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(XDSDocumentComposer.class);
	
	/**
	 * Convenience overload that passes no AppcContainer to the full fillNewKos.
	 */
	public static void fillNewKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, 
			Attributes sty, Attributes kos, List<Attributes> sers, String[] refIdEntrySetId)
		throws Exception
	{
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId);
	}
	        
	/**
	 * Fills every store-side attribute except the SOO slot, which createNewKos and
	 * updateExistingKos each handle in their own way. doc, proxyDE, rule, sty and kos are
	 * dereferenced unconditionally, so none of them may be null.
	 */
	public static void fillNewKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, String[] refIdEntrySetId)
		throws Exception
	{
		//Identical to update-workflow except SOO-Value
		
		//DocumentId
		String sopInstanceUID = kos.getString(Tag.SOPInstanceUID);
		if(sopInstanceUID != null && !sopInstanceUID.trim().isEmpty())
		{
			String documentUniqueIdOID = rule.getKosXDSDocumentUniqueIdOID();
			if(documentUniqueIdOID != null && !documentUniqueIdOID.trim().isEmpty())
				sopInstanceUID = documentUniqueIdOID + "^" + sopInstanceUID;
			
			doc.setDocumentId(sopInstanceUID);
		}
			
		if (sopInstanceUID != null && !sopInstanceUID.trim().isEmpty())
			doc.setDocumentId(sopInstanceUID);
	
		//CreationTime
		Date styDate = DcmValue.getStudyDateTimeD(sty);
		// Creation and service start time only get a value when a study date/time can be derived;
		// the same UTC-converted string is used for both.
		if (styDate != null)
		{
			String styDateString = DateUtil.formatDateTime(DateUtil.local2utc(styDate));
			doc.setCreationTime(styDateString);
			doc.setServiceStartTime(styDateString);
		}
		
		//Data and MimeType
		doc.setData(new XdsStoreDataByteArray(KosCreator.convert(kos)));
		// The last flag comes from the rule configuration; the two fixed false flags keep their
		// meaning as defined by XdsStoreDocument.setStudyInstanceUid.
		String styUid = sty.getString(Tag.StudyInstanceUID);
		doc.setStudyInstanceUid(styUid, false, false, rule.isKosAppendStudyInstanceUID());
		doc.setMimeType(MimeType.KOS);
		doc.setLanguageCode(rule.getKosLanguageCode());
		
		//Source Patient Id(s)
		doc.setSourcePatientId(oriPid);
		// The source patient id is always set, but patient info is added only when demographics
		// were supplied.
		if(demographics != null)
			doc.setSourcePatientInfo(oriPid, demographics);
		
		//DocumentClass
		IHECode docCls = proxyDE.getIHECode(rule.getKosDocClass());
		// Each of these five codes is looked up by the key the rule configures; an unresolved key
		// returns null and that classification is simply skipped instead of failing.
		if(docCls != null)
			doc.setDocumentClass(docCls.schema, docCls.code, docCls.meaning);
		//DocumentType
		IHECode docTyp = proxyDE.getIHECode(rule.getKosDocType());
		if(docTyp != null)
			doc.setDocumentType(docTyp.schema, docTyp.code, docTyp.meaning);
		//DocumentFunction
		IHECode docFun = proxyDE.getIHECode(rule.getKosDocFunction());
		if(docFun != null)
			doc.setDocumentFunction(docFun.schema, docFun.code, docFun.meaning);
		//Document Confidentiality
		IHECode docCon = proxyDE.getIHECode(rule.getKosDocConfidentiality());
		if(docCon != null)
			doc.setDocumentConfidentiality(docCon.schema, docCon.code, docCon.meaning);
		//Document Facility
		IHECode docFac = proxyDE.getIHECode(rule.getKosDocFacility());
		if(docFac != null)
			doc.setDocumentFacility(docFac.schema, docFac.code, docFac.meaning);
	
		//Insert Authors
		XDSListComposer.appendAuthor(doc, rule, sty, kos, sers);
		
		//AccessioNumberList
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		
		//Custom Reference Ids
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);

		//ReferenceIdList
		XDSListComposer.appendRefIdSetId(doc, rule, sty, kos, sers, refIdEntrySetId);
		
		//Custom Flags
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);

		//Acquisition Modalities
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		//Anatomic Regions
		XDSListComposer.appendAnatomicRegions(doc, sty, rule);
		
		//APPC Codes is equal for create/update
		if(rule.isKosAppendAPPCCodes())
			XDSListComposer.appendAPPCCodesFromCodeServer(doc, proxyDE, rule, appcContainer, sty, kos, sers);
		
		// Event codes must be on the document before setTitle runs, because the ELGA title
		// fallback reads them back through doc.getEventCodeList(); appending them later would
		// leave that fallback empty.
		XDSListComposer.appendEventCodes(doc, rule, sty, kos, sers);
		
		//Title and Description
		setTitle(doc, rule, sty, kos, sers);
		// Description is built independently of the title and cropped by its own limit.
		setDescription(doc, proxyDE, rule, sty, kos, sers);
	}
	
	/**
	 * Overload that creates a KOS without an AppcContainer.
	 */
	public static void createNewKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, Attributes sty, 
			Attributes kos, List<Attributes> sers, String[] refIdEntrySetId)
		throws Exception
	{
		createNewKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId);
	}
	
	/**
	 * Create path: after the shared fill, an SOO slot is appended for an institution name that is
	 * not allowed. Update paths skip this step and reuse the value the registry already holds.
	 */
	public static void createNewKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, String[] refIdEntrySetId)
		throws Exception
	{
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId);
		//Insert SOO in case 'Institution Name' is not an allowed value
		XDSListComposer.appendSOOForNotAllowedInstitutionName(doc, rule, sty, kos, sers);
	}
	
	public static void updateExistingKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, XdsQueryResult docOld)
		throws Exception
	{
		// Recovers the set id that the previous entry stored in its reference id list under the
		// ownDocument_setId type, so the replacement carries the same set id.
		String[] refIdEntrySetId = 
			ReferenceIdListUtil.getReferenceIdEntryParsed(docOld.getReferenceIdList(), "urn:elga:iti:xds:2014:ownDocument_setId");
		String elgaSoo = docOld.getAdditionalSlotValue("urn:ts-noebis:elgaSOO");
		
		// The SOO value read from the old entry is passed on so the replacement keeps it rather
		// than computing a new one.
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId, elgaSoo);
	}
	
	public static void updateExistingKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, 
			Attributes sty, Attributes kos, List<Attributes> sers, String[] refIdEntrySetId)
		throws Exception
	{
		// Overload without a previous query result; it passes null for both the AppcContainer and
		// the SOO value.
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers, refIdEntrySetId, null);
	}
	
	public static void updateExistingKos(
			XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, String[] refIdEntrySetId, String elgaSoo)
		throws Exception
	{
		// Same shared fill as on create; only the SOO handling differs.
		fillNewKos(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, refIdEntrySetId);
		
		//Reuse existing SOO-Value from server
		doc.setAdditionalSlotValue("urn:ts-noebis:elgaSOO", elgaSoo, true);
	}

	/**
	 * Metadata-only update overload that passes no AppcContainer.
	 */
	public static void updateExistingKos(
		XdsUpdateDocument doc, XDSDeviceExtension proxyDE, 
		IKosInfoSource rule, PixPatientId oriPid, PixPatientDemographics demographics, 
		Attributes sty, Attributes kos, List<Attributes> sers)
		throws Exception
	{
		updateExistingKos(doc, proxyDE, rule, oriPid, demographics, null, sty, kos, sers);
	}
	
	/**
	 * Metadata-update path. Title and description use the four-argument VarFiller.fill with no
	 * ELGA fallback and no length limit, unlike setTitle and setDescription on the store path. No
	 * reference-id set id, event codes or SOO slot are written here.
	 */
	public static void updateExistingKos(
		XdsUpdateDocument doc, XDSDeviceExtension proxyDE, 
		IKosInfoSource rule, PixPatientId oriPid, PixPatientDemographics demographics, 
		AppcContainer appcContainer, Attributes sty, Attributes kos, List<Attributes> sers)
		throws Exception
	{
		//No doc.setDocumentId()
		//No setCreationTime
		//No setMimeType
		//No setLanguageCode
		//No setServiceStartTime,ServiceStopTime,LatitudeStr,LongitudeStr
		
		doc.setSourcePatientId(oriPid);
		// As on the store path, patient info is written only when demographics exist.
		if(demographics != null)
			doc.setSourcePatientInfo(oriPid, demographics);
		
		//Update Title and Description
		doc.setTitle(Arr.convertArrayToDelimitedString(
				CharValidator.validate(VarFiller.fill(rule.getKosTitle(), kos, sty, sers))));
		doc.setDescription(Arr.convertArrayToDelimitedString(
				CharValidator.validate(VarFiller.fill(rule.getKosDescription(), kos, sty, sers))));
		
		//Reset old authors and add them from the new document
		doc.clearAuthors();
		XDSListComposer.appendAuthor(doc, rule);
		
		//AccessionList
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		//Custom Reference Ids
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		//Custom Flags
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);
		//Acquisition Modalities
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		//Anatomic Regions
		XDSListComposer.appendAnatomicRegions(doc, sty, rule);
		//APPC Codes is equal for create/update
		if(rule.isKosAppendAPPCCodes())
			XDSListComposer.appendAPPCCodesFromCodeServer(doc, proxyDE, rule, appcContainer, sty, kos, sers);
	}
	

	/**
	 * The title template is filled with flags false,false, character-validated and joined into one
	 * string. ELGA mode may then replace or extend it, and it is finally cropped to the rule's
	 * limit.
	 */
	protected static void setTitle(XdsStoreDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers)
			throws ConfigurationException
	{
		if(LOG.isTraceEnabled())
			LOG.trace("SetTitle");
		
		String titleToSet = Arr.convertArrayToDelimitedString(
				CharValidator.validate(VarFiller.fill(rule.getKosTitle(), kos, sty, sers, false, false)));
		if(LOG.isTraceEnabled())
			LOG.trace("TitleToSet: '" + titleToSet + "'");
		
		//GetActiveRule-Config element 'KosElgaTitle'
		boolean isKosElgaTitle = rule.isKosElgaTitle();
		if(LOG.isTraceEnabled())
			LOG.trace("IsKosElgaTitle: " + isKosElgaTitle);
		
		// ELGA mode runs two steps. A blank title first falls back to the modality list. The
		// description is then appended, or, if the description is blank, APPC display names
		// replace the title.
		if(isKosElgaTitle)
		{
			//Make titleToSet to follow ELGA-Mode
			if(titleToSet == null || titleToSet.trim().isEmpty())
			{
				if(LOG.isTraceEnabled())
					LOG.trace("TitleToSet is empty -> do Elga-Fallback");
				
				String[] modalities = XDSListComposer.getModalitiesFromStudyOrSeries(sty, sers);
				if (LOG.isTraceEnabled())
					LOG.trace("Modalities: " + Arrays.toString(modalities));
				
				// A HashSet removes duplicates but gives no order; modalities CT, CT, SR become
				// "CT,SR" or "SR,CT". With no modalities the title stays blank.
				HashSet<String> uniqueValues = new HashSet<String>(0);
				if(modalities != null && modalities.length > 0)
				{	
					for (String currentModality : modalities)
						uniqueValues.add(currentModality);
				}
				if (LOG.isTraceEnabled())
					LOG.trace("Unique Modalities: " + uniqueValues.toString());
				
				if(uniqueValues != null && !uniqueValues.isEmpty())
				{
					StringBuilder sb = new StringBuilder(0);
					Iterator<String> iterator = uniqueValues.iterator();
					while(iterator.hasNext()) 
					{
					    String currentModality = iterator.next();
					    sb.append(currentModality);
					    if(iterator.hasNext()) 
					    	sb.append(",");
					}
					titleToSet = sb.toString();
					
					if(LOG.isTraceEnabled())
						LOG.trace("TitleToSet-Fallback: '" + titleToSet + "'");
				}
			}
			
			//Also follow ELGA-Mode in Append Description to title
			String descriptionToSet = Arr.convertArrayToDelimitedString(
					CharValidator.validate(VarFiller.fill(rule.getKosDescription(), kos, sty, sers)));
			// This description uses the four-argument fill, not the false,true flags that
			// setDescription passes, so it is built separately from the stored description.
			if(LOG.isTraceEnabled())
				LOG.trace("DescriptionToSet: '" + descriptionToSet + "'");

			if(descriptionToSet == null || descriptionToSet.trim().isEmpty())
			{
				if(LOG.isTraceEnabled())
					LOG.trace("DescriptionToSet is empty -> do Elga-Fallback");
				
				// The fallback collects display names only from event codes already on the
				// document, which is why fillNewKos appends them before setTitle.
				List<ReqSoapClassification> eventCodes = doc.getEventCodeList();
				if(eventCodes != null && !eventCodes.isEmpty())
				{
					StringBuilder sb = new StringBuilder(0);
					
					int kosElgaTitleAppcLimit = rule.getKosElgaTitleAppcLimit();
					if(LOG.isTraceEnabled())
						LOG.trace("KosElgaTitleAppcLimit: '" + kosElgaTitleAppcLimit + "'");
					
					// A negative limit collects every APPC code and a positive one caps the count.
					// With zero nothing is collected, the builder stays empty and the title is not
					// replaced. For example, a limit of 2 with APPC codes A, B, C gives "A,B".
					if(kosElgaTitleAppcLimit < 0 || kosElgaTitleAppcLimit > 0)
					{
						int counterFoundAPPC = 0;
						for(int i = 0; i < eventCodes.size(); i++)
						{
							ReqSoapClassification currentEventCode = eventCodes.get(i);
							String codeScheme = currentEventCode.getCodingScheme();
							
							// Only event codes in this one coding scheme count; the comparison
							// ignores case, and every other event code is skipped.
							if("urn:oid:1.2.40.0.34.5.38".equalsIgnoreCase(codeScheme))
							{
								String currentAppcDisplay = currentEventCode.getCodeName();
								if(LOG.isTraceEnabled())
									LOG.trace("Adding APPCCode-Display: '" + currentAppcDisplay + "'");
								
								//Add Seperator or not
								if(counterFoundAPPC != 0)
									sb.append(",");
								
								sb.append(currentAppcDisplay);
								counterFoundAPPC++;
								
								//Break if limit set and reached
								if(kosElgaTitleAppcLimit > 0)
									if(counterFoundAPPC >= kosElgaTitleAppcLimit)
									{
										if(LOG.isTraceEnabled())
											LOG.trace("Reached KosElgaTitleAppcLimit: '" + counterFoundAPPC + "/" + kosElgaTitleAppcLimit + "'");
										break;
									}
							}
						}
					}
					
					descriptionToSet = sb.toString();
				}
				if(LOG.isTraceEnabled())
					LOG.trace("DescriptionToSet-Fallback: '" + descriptionToSet + "'");
				
				// Only a non-blank fallback replaces the title, and it replaces it outright,
				// including any modality fallback. Otherwise the title from the earlier steps
				// stays.
				if(descriptionToSet != null && !descriptionToSet.trim().isEmpty())
					titleToSet = descriptionToSet;
				else
				{
					if(LOG.isTraceEnabled())
						LOG.trace("DescriptionToSet-Fallback did not provide a value -> do not use it");
				}
			}
			else
			{
				// A non-blank description is appended after the configured delimiter, or " - "
				// when none is configured; title "CT" and description "Thorax" give "CT - Thorax".
				String elgaTitleDelimiter = rule.getKosElgaTitleDelimiter();
				if(LOG.isTraceEnabled())
					LOG.trace("ElgaTitleDelimiter: '" + elgaTitleDelimiter + "'");
				
				if(elgaTitleDelimiter != null)
					titleToSet = titleToSet + elgaTitleDelimiter + descriptionToSet;
				else 
					titleToSet = titleToSet + " - " + descriptionToSet;
			}
		}//followElgaTitle
		
		//Crop Title if longer than x
		int kosTitleLimit = rule.getKosTitleLimit();
		if(LOG.isTraceEnabled())
		{
			LOG.trace("KosTitleLimit: '" + kosTitleLimit + "'");
			LOG.trace("TitleToSet-Length: '" + (titleToSet != null ? titleToSet.length() : "0") + "'");
		}
		// Cropping applies only for a positive limit, with "..." as the marker; zero or a negative
		// limit leaves the title at full length.
		if(kosTitleLimit > 0)
			titleToSet = NameUtil.ensureMaxLength(titleToSet, kosTitleLimit, "...");
		if(LOG.isTraceEnabled())
			LOG.trace("TitleToSet-Final: '" + titleToSet + "'");
		
		doc.setTitle(titleToSet);
	}
	
	/**
	 * The description template is filled with flags false,true, character-validated, joined, and
	 * then cropped like the title.
	 */
	protected static void setDescription(XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule, 
		Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException
	{
		if(LOG.isTraceEnabled())
			LOG.trace("SetDescription");
		
		String descriptionToSet = Arr.convertArrayToDelimitedString(
				CharValidator.validate(VarFiller.fill(
						rule.getKosDescription(), kos, sty, sers, false, true)));
		
		//Crop description if longer than x
		int kosDescriptionLimit = rule.getKosDescriptionLimit();
		if(LOG.isTraceEnabled())
		{
			LOG.trace("KosDescriptionLimit: '" + kosDescriptionLimit + "'");
			LOG.trace("DescriptionToSet-Length: '" + (descriptionToSet != null ? descriptionToSet.length() : "0") + "'");
		}
		// As with the title, only a positive limit crops; otherwise the full text is stored.
		if(kosDescriptionLimit > 0)
			descriptionToSet = NameUtil.ensureMaxLength(descriptionToSet, kosDescriptionLimit, "...");
		if(LOG.isTraceEnabled())
			LOG.trace("DescriptionToSet-Final: '" + descriptionToSet + "'");
		
		doc.setDescription(descriptionToSet);
	}
}
