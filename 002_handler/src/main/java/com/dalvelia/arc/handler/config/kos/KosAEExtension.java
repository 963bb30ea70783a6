package com.dalvelia.arc.handler.config.kos;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

/**
 * <p>
 * AE extension for KOS creation.
 * </p>
 *
 */
public class KosAEExtension extends AEExtension implements IKosInfoSource {
	/**
	 * Config strings become constants through Enum.valueOf, so a value must match a constant name
	 * exactly, including case: "Reject" works, "reject" throws IllegalArgumentException.
	 */
	public enum PixFailureBehaviour { Reject, Accept, Ignore }
	/**
	 * Parsed the same way as PixFailureBehaviour, except that setKosMergingRule also accepts null
	 * to leave the rule unset.
	 */
	public enum MergingRule 		{ Proxy, Router }

	/**
	 * <p>
	 * Assures that the AEExtension for KOS creation is present.
	 * If it doesn't exist already, it creates the AEExtension and adds it to the specified AE.
	 * </p>
	 *
	 * @param ae	The given AE.
	 * @param spool	The spool extension used by a newly created AEExtension.
	 * @return		The (new or already existing) AEExtension for KOS creation.
	 */
	public static KosAEExtension assureKos(ApplicationEntity ae, SpoolAEExtension spool) {
		// Looks the extension up by class, so repeated calls on the same AE return the same
		// instance.
		KosAEExtension appExt = ae.getAEExtension(KosAEExtension.class);
		// The spool argument is only used here; an extension already on the AE keeps its own
		// spool, even if a different one is passed in.
		if (appExt == null) {
			appExt = new KosAEExtension(spool);
			// Registering before returning lets the next assureKos call on this AE find this
			// instance instead of creating a second one.
			ae.addAEExtension(appExt);
		}

		return appExt;
	}

	/**
	 * Boolean and int settings below keep Java's defaults, false and 0, until their setters run;
	 * apart from spool, the constructor only overrides kosDeleteDocument.
	 */
	private boolean						failOnStoreError;
	private PixFailureBehaviour			pixFailureBehaviour;
	private String 						useKosRetrieveAET;
	private String						useKosRetrieveLocationUid;
	private MergingRule					kosMergingRule;
	private String						kosTitle;
	private String						kosDescription;
	private String						kosDocClass;
	private String						kosDocType;
	private String						kosDocFunction;
	private String						kosDocConfidentiality;
	private String						kosDocFacility;
	private String						kosAuthor;
	private String						kosAuthorInstitution;
	private String						kosAuthorRole;
	private String        				kosAssigningAuthorityAccessionNumber;
	private boolean       				kosAssigningAuthorityAccessionNumberOverride;
	/**
	 * Backs getKosReferencedIds and setKosReferencedIds; it never holds an empty array, see the
	 * setter.
	 */
	private String[]      				kosReferencedIs;
	private XDSFlag[]         			kosXDSFlags;
	private String						kosInfoQueryPolicy;
	private boolean						kosAppendAPPCCodes;
	private String						kosXDSSourceId;
	private String						kosObserverName;
	private String						kosLanguageCode;
	private boolean						kosElgaTitle;
	private Map<String, String>			kosFucoMapping;
	private String[]            		kosModalityPriority;
	private boolean           			kosAppendAcquisitionModality;
	private boolean           			kosAppendAnatomicRegions;
	private boolean           			kosAppendStudyInstanceUID;
	private String						kosXDSDocumentUniqueIdOID;
	private EventCode[]            		kosXDSEventCodes;
	/**
	 * Stored exactly as given: unlike the FUCO mapping, an empty map is not turned into null.
	 */
	private Map<String, Map<String, Map<String, String>>> multiMaps;
	private String[]            		kosAppendAPPCCodeSchemeFilter;
	private boolean         			kosLegacyQuery;
	private String						kosElgaTitleDelimiter;
	private boolean       				kosAllowMultipleRefIdEntries;

	/**
	 * Base for the KOS creation directory; it must be non-null before getKOSCreationDirectoryPath
	 * is called, or that call throws NullPointerException.
	 */
	private SpoolAEExtension			spool;
	/**
	 * Starts as an empty array rather than null, so the getter needs no null check unless
	 * setKosAttributesCoercer is given null.
	 */
	private String[] kosAttributesCoercers = {};

	private boolean kosDoCacheSync;
	private String               kosDoCacheSyncMoveAET;
	private String[]             kosReplaceAttributes;
	private int                  kosDoCacheSyncRetryStep;
	private Map<String, Map<String, IHECode>> appcCodeMaps;
	private boolean kosUseAppcCodeServer;
	private boolean kosAllowIncompleteAppcCodes;
	private boolean kosComplementAppcCodes;
	private boolean kosEnableA2R2;
	/**
	 * Stored exactly as given, including null or an empty map.
	 */
	private Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs;
	private boolean kosAppcLogicNew;
	private Map<String, String[]>    kosAdditionalQueryTags;
	private boolean            kosDeleteDocument;
	private boolean         kosAppcCodeServerIgnoreErrors;
	private boolean         kosAppcCodeServerQueryWithThreads;
	private boolean                kosAppendSetId;
	private String                 kosSetIdEntry;
	private boolean             kosStudyPatReassignment;
	private boolean kosStudyPatReassignmentCheckPatientIdTask;
	private String[]           kosAllowedInstitutionNamesToElga;			
	/**
	 * These character limits stay 0 until configured, and no setter here checks them for negative
	 * values.
	 */
	private int                  kosTitleLimit;
	private int                  kosDescriptionLimit;
	private int                  kosElgaTitleAppcLimit;
	private boolean             kosQuery;
	/**
	 * <p>
	 * Constructor.
	 * </p>
	 *
	 */
	public KosAEExtension(SpoolAEExtension spool) {
		// No null check here: a null spool is accepted and only fails later when the KOS directory
		// is resolved.
		this.spool = spool;
		// Documents are deleted after transmission by default; configuration must set false
		// explicitly to keep them.
		this.kosDeleteDocument = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public File getKOSCreationDirectoryPath(boolean create) throws IOException {
		// All KOS files go under the spool's "kos" subdirectory; the create flag is passed through
		// unchanged.
		return spool.assureAbsolutePath(create, "kos");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getFailOnStoreError() {
		return this.failOnStoreError;
	}

	/**
	 * <p>
	 * Sets if the transaction should fail (true) when one or more destinations fail or not (false).
	 * </p>
	 *
	 * @param failOnStoreError	If true, the transaction will fail when one or more destinations
	 *                         	fail.
	 */
	public void setFailOnStoreError(boolean failOnStoreError) {
		this.failOnStoreError = failOnStoreError;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PixFailureBehaviour getPixFailureBehaviour() {
		return this.pixFailureBehaviour;
	}

	/**
	 * <p>
	 * Sets the behavior if errors occur during an Pix query.
	 * </p>
	 *
	 * @see PixFailureBehaviour
	 *
	 * @param behaviour The desired PIX failure behaviour, as a String.
	 */
	public void setPixFailureBehaviour(String behaviour) {
		// No null guard: null throws NullPointerException and an unknown name throws
		// IllegalArgumentException, and in both cases the previous value stays in place.
		this.pixFailureBehaviour = PixFailureBehaviour.valueOf(behaviour);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUseKosRetrieveAET() {
		return useKosRetrieveAET;
	}

	/**
	 * <p>
	 * Sets the retrieve AE title used in the KOS.
	 * </p>
	 *
	 * @param useKosRetrieveAETitle	The retrieve AE title used in the KOS.
	 */
	public void setUseKosRetrieveAET(String useKosRetrieveAETitle) {
		this.useKosRetrieveAET = useKosRetrieveAETitle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUseKosRetrieveLocUid() {
		return this.useKosRetrieveLocationUid;
	}

	/**
	 * <p>
	 * Sets the Retrieve Location UID.
	 * </p>
	 *
	 * @param useKosRetrieveLocationUid The Retrieve Location UID used in the KOS.
	 */
	public void setUseKosRetrieveLocUid(String useKosRetrieveLocationUid) {
		this.useKosRetrieveLocationUid = useKosRetrieveLocationUid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MergingRule getKosMergingRule() {
		return this.kosMergingRule;
	}

	/**
	 * <p>
	 * Sets the MergingRule for the KOS.
	 * </p>
	 *
	 * @param mergingRule One of the MergingRule values, or null.
	 */
	public void setKosMergingRule(String mergingRule) {
		// Null clears the rule, so the getter may return null; any other string must be an exact
		// constant name, or IllegalArgumentException is thrown and the old value stays.
		this.kosMergingRule = mergingRule != null ? MergingRule.valueOf(mergingRule) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosTitle() {
		return this.kosTitle;
	}

	/**
	 * <p>
	 * Sets the title of the generated KOS document.
	 * </p>
	 *
	 * @param kosTitle The title of the generated KOS document.
	 */
	public void setKosTitle(String kosTitle) {
		this.kosTitle = kosTitle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDescription() {
		return this.kosDescription;
	}

	/**
	 * <p>
	 * Sets the description of the generated KOS document.
	 * </p>
	 *
	 * @param kosDescription The description of the generated KOS document.
	 */
	public void setKosDescription(String kosDescription) {
		this.kosDescription = kosDescription;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDocClass() {
		return this.kosDocClass;
	}

	/**
	 * <p>
	 * Sets the class code of the generated KOS document.
	 * </p>
	 *
	 * @param docClassCode The class code of the generated KOS document.
	 */
	public void setKosDocClass(String docClassCode) {
		this.kosDocClass = docClassCode;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDocType() {
		return this.kosDocType;
	}


	/**
	 * <p>
	 * Sets the type code of the generated KOS document.
	 * </p>
	 *
	 * @param docTypeCode The type code of the generated KOS document.
	 */
	public void setKosDocType(String docTypeCode) {
		this.kosDocType = docTypeCode;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDocFunction() {
		return this.kosDocFunction;
	}

	/**
	 * <p>
	 * Sets the function code of the generated KOS document.
	 * </p>
	 *
	 * @param docFunctionCode The function code of the generated KOS document.
	 */
	public void setKosDocFunction(String docFunctionCode) {
		this.kosDocFunction = docFunctionCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDocConfidentiality() {
		return this.kosDocConfidentiality;
	}

	/**
	 * <p>
	 * The KOS document confidentiality code.
	 * </p>
	 *
	 * @param confidentiality	The confidentiality code of the KOS document.
	 */
	public void setKosDocConfidentiality(String confidentiality) {
		this.kosDocConfidentiality = confidentiality;
	}

	/**
	 * <p>
	 * The KOS document facility.
	 * </p>
	 *
	 * @return	The facility used in the KOS document.
	 */
	@Override
	public String getKosDocFacility() {
		return this.kosDocFacility;
	}

	/**
	 * <p>
	 * Sets the facility used in the KOS document.
	 * </p>
	 *
	 * @param facility		The facility used in the KOS document.
	 */
	public void setKosDocFacility(String facility) {
		this.kosDocFacility = facility;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosAuthor() {
		return this.kosAuthor;
	}

	/**
	 * <p>
	 * Sets the (short) author user name.
	 * </p>
	 *
	 * @param kosAuthor The user name of the user preparing and sending the documents.
	 */
	public void setKosAuthor(String kosAuthor) {
		this.kosAuthor = kosAuthor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosAuthorInstitution() {
		return this.kosAuthorInstitution;
	}

	/**
	 * <p>
	 * Sets the author's institute.
	 * </p>
	 *
	 * @param kosAuthorInstitution The author's institution.
	 */
	public void setKosAuthorInstitution(String kosAuthorInstitution) {
		this.kosAuthorInstitution = kosAuthorInstitution;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosAuthorRole() {
		return this.kosAuthorRole;
	}

	/**
	 * <p>
	 * Sets the author role.
	 * </p>
	 *
	 * @param kosAuthorRole The role(s) of the submitting user.
	 */
	public void setKosAuthorRole(String kosAuthorRole) {
		this.kosAuthorRole = kosAuthorRole;
	}

	/**
	 * <p>
	 * Gets the Accession Number's assigning authority.
	 * </p>
	 *
	 * @return The Accession Number's assigning authority, as a String.
	 */
	@Override
	public String getKosAssigningAuthorityAccessionNumber() {
		return this.kosAssigningAuthorityAccessionNumber;
	}

	/**
	 * <p>
	 * Sets the Assigning Authority for the Accession Number of the generated KOS document.
	 * </p>
	 *
	 * @param kosAssigningAuthorityAccessionNumber The Assigning Authority for the Accession Number of the generated KOS document.
	 */
	public void setKosAssigningAuthority(String kosAssigningAuthorityAccessionNumber) {
		// Sets the field read by getKosAssigningAuthorityAccessionNumber, although the method name
		// is shorter than the getter's.
		this.kosAssigningAuthorityAccessionNumber = kosAssigningAuthorityAccessionNumber;
	}

	/**
	 * <p>
	 * Gets the Assigning Authority of the Accession Number override flag.
	 * </p>
	 *
	 * @return True if the configured Assigning Authority of the Accession Number is to be used.
	 */
	@Override
	public boolean isKosAssigningAuthorityAccessionNumberOverride() {
		return this.kosAssigningAuthorityAccessionNumberOverride;
	}

	/**
	 * <p>
	 * Sets the Assigning Authority of the Accession Number override flag.
	 * </p>
	 *
	 * @param kosAssigningAuthorityAccessionNumberOverride True if the configured Assigning Authority of the Accession Number is to be used.
	 */
	public void setKosAssigningAuthOverride(boolean kosAssigningAuthorityAccessionNumberOverride) {
		// Sets the flag read by isKosAssigningAuthorityAccessionNumberOverride; the two method
		// names differ.
		this.kosAssigningAuthorityAccessionNumberOverride = kosAssigningAuthorityAccessionNumberOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosReferencedIds() {
		return this.kosReferencedIs;
	}

	/**
	 * <p>
	 * Sets the Referenced IDs.  An empty array is stored as null.
	 * </p>
	 *
	 * @param kosReferencedIds The Referenced IDs.
	 */
	public void setKosReferencedIds(String[] kosReferencedIds) {
		// Empty arrays become null so callers need only one check: the getter returns either null
		// or at least one entry. The array is kept by reference, not copied.
		if (kosReferencedIds != null) {
			if (kosReferencedIds.length == 0) {
				kosReferencedIds = null;
			}
		}
		this.kosReferencedIs = kosReferencedIds;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XDSFlag[] getKosXDSFlags() {
		return this.kosXDSFlags;
	}

	/**
	 * <p>
	 * Sets the XDS flags.  An empty array is stored as null.
	 * </p>
	 *
	 * @param kosXDSFlags The XDS flags.
	 */
	public void setKosXDSFlags(XDSFlag[] kosXDSFlags) {
		// Same rule as the Referenced IDs: an empty flag array is stored as null, a non-empty one
		// by reference.
		if (kosXDSFlags != null) {
			if (kosXDSFlags.length == 0) {
				kosXDSFlags = null;
			}
		}
		this.kosXDSFlags = kosXDSFlags;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosInfoQueryPolicy() {
		return this.kosInfoQueryPolicy;
	}

	/**
	 * <p>
	 * Sets the InfoQueryPolicy.
	 * </p>
	 *
	 * @param kosInfoQueryPolicy The InfoQueryPolicy.
	 */
	public void setKosInfoQueryPolicy(String kosInfoQueryPolicy) {
		this.kosInfoQueryPolicy = kosInfoQueryPolicy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppendAPPCCodes() {
		return this.kosAppendAPPCCodes;
	}


	/**
	 * <p>
	 * Sets if IHE APPC codes need to be attached or not.
	 * </p>
	 *
	 * @param kosAppendAPPCCodes	True if APPC codes need to be attached, false otherwise.
	 */
	public void setKosAppendAPPCCodes(boolean kosAppendAPPCCodes) {
		this.kosAppendAPPCCodes = kosAppendAPPCCodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosXDSSourceId() {
		return this.kosXDSSourceId;
	}

	/**
	 * <p>
	 * Sets the XDS Source ID.
	 * </p>
	 *
	 * @param kosXDSSourceId	A String containing a unique ID.
	 */
	public void setKosXDSSourceId(String kosXDSSourceId) {
		this.kosXDSSourceId = kosXDSSourceId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosObserverName() {
		return this.kosObserverName;
	}

	/**
	 * <p>
	 * Sets the observer for the KOS document.
	 * </p>
	 *
	 * @param kosObserverName The observer.
	 */
	public void setKosObserverName(String kosObserverName) {
		this.kosObserverName = kosObserverName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosLanguageCode() {
		return this.kosLanguageCode;
	}

	/**
	 * <p>
	 * This setter sets the language code.
	 * </p>
	 *
	 * @param kosLanguageCode 		A language code.
	 */
	public void setKosLanguageCode(String kosLanguageCode) {
		this.kosLanguageCode = kosLanguageCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosElgaTitle() {
		return this.kosElgaTitle;
	}

	/**
	 * <p>
	 *  This setter sets whether the ELGA title is used.
	 * </p>
	 * <p>
	 * By default, it's disabled.
	 * </p>
	 *
	 * @param kosElgaTitle	If true, the ELGA title is used.
	 */
	public void setKosElgaTitle(boolean kosElgaTitle) {
		this.kosElgaTitle = kosElgaTitle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosModalityPriority() {
		return this.kosModalityPriority;
	}

	/**
	 * <p>
	 * Sets the modality priority.  An empty array is stored as null.
	 * </p>
	 *
	 * @param kosModalityPriority	The modality priority.
	 */
	public void setKosModalityPriority(String[] kosModalityPriority) {
		// An empty priority list is stored as null, so the getter never returns an empty array.
		if (kosModalityPriority != null) {
			if (kosModalityPriority.length == 0) {
				kosModalityPriority = null;
			}
		}
		this.kosModalityPriority = kosModalityPriority;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getKosFucoMapping() {
		return this.kosFucoMapping;
	}

	/**
	 * <p>
	 * Sets the FUCO mapping.  An empty map is stored as null.
	 * </p>
	 *
	 * @param kosFucoMapping The FUCO mapping.
	 */
	public void setKosFucoMapping(Map<String, String> kosFucoMapping) {
		// An empty map becomes null; this is the only Map setter in this class that normalises
		// that way.
		if (kosFucoMapping != null) {
			if (kosFucoMapping.size() == 0) {
				kosFucoMapping = null;
			}
		}
		this.kosFucoMapping = kosFucoMapping;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppendAcquisitionModalities() {
		// The getter name is plural, while the field and setter use the singular.
		return this.kosAppendAcquisitionModality;
	}

	/**
	 * <p>
	 * This boolean setter determines if acquisition modalities are appended or not.
	 * </p>
	 *
	 * @param kosAppendAcquisitionModality	If true then acquisition modalities are appended, if false then acquisition modalities are not appended.
	 */
	public void setKosAppendAcquisitionModality(boolean kosAppendAcquisitionModality) {
		this.kosAppendAcquisitionModality = kosAppendAcquisitionModality;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppendAnatomicRegions() {
		return this.kosAppendAnatomicRegions;
	}

	/**
	 * <p>
	 * This setter sets if this KOS will get anatomic regions appended or not.
	 * </p>
	 *
	 * @param kosAppendAnatomicRegions	If true, then anatomic regions are appended. Else, they are not.
	 */
	public void setKosAppendAnatomicRegions(boolean kosAppendAnatomicRegions) {
		this.kosAppendAnatomicRegions = kosAppendAnatomicRegions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppendStudyInstanceUID() {
		return this.kosAppendStudyInstanceUID;
	}

	/**
	 * <p>
	 * This setter sets if this KOS will get the Study Instance UID appended or not.
	 * </p>
	 *
	 * @param kosAppendStudyInstanceUID	If true, then the Study Instance UID is appended. Else, it is not.
	 */
	public void setKosAppendStudyInstanceUID(boolean kosAppendStudyInstanceUID) {
		this.kosAppendStudyInstanceUID = kosAppendStudyInstanceUID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosXDSDocumentUniqueIdOID() {
		return this.kosXDSDocumentUniqueIdOID;
	}

	/**
	 * <p>
	 * Sets the OID for the Document Entry's uniqueId.
	 * </p>
	 *
	 * @param kosXDSDocumentUniqueIdOID 	An OID for the Document Entry's uniqueId.
	 */
	public void setKosXDSDocumentUniqueIdOID(String kosXDSDocumentUniqueIdOID) {
		this.kosXDSDocumentUniqueIdOID = kosXDSDocumentUniqueIdOID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EventCode[] getKosXDSEventCodes() {
		return this.kosXDSEventCodes;
	}

	/**
	 * <p>
	 * Sets the XDS Event Codes.  An empty array is stored as null.
	 * </p>
	 *
	 * @param kosXDSEventCodes	The chosen XDS Event Codes.
	 */
	public void setKosXDSEventCodes(EventCode[] kosXDSEventCodes) {
		// An empty event code array is stored as null, matching the other normalised array
		// setters.
		if (kosXDSEventCodes != null) {
			if (kosXDSEventCodes.length == 0) {
				kosXDSEventCodes = null;
			}
		}
		this.kosXDSEventCodes = kosXDSEventCodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getMultiMaps() {
		return this.multiMaps;
	}

	/**
	 * <p>
	 * Sets multiMaps.
	 * </p>
	 *
	 * @param multiMaps	MultiMaps of different hierarchies.
	 */
	public void setMultiMaps(Map<String, Map<String, Map<String, String>>> multiMaps) {
		this.multiMaps = multiMaps;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosAppendAPPCCodeSchemeFilter() {
		return this.kosAppendAPPCCodeSchemeFilter;
	}

	/**
	 * <p>
	 * Sets the APPC code scheme filter.
	 * </p>
	 *
	 * @param kosAppendAPPCCodeSchemeFilter	The APPC code scheme filter.
	 */
	public void setKosAppendAPPCCodeSchemeFilter(String[] kosAppendAPPCCodeSchemeFilter) {
		// Unlike the Referenced IDs or XDS flags, an empty filter array is kept as empty rather
		// than turned into null, so callers must handle both.
		this.kosAppendAPPCCodeSchemeFilter = kosAppendAPPCCodeSchemeFilter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosLegacyQuery() {
		return this.kosLegacyQuery;
	}

	/**
	 * <p>
	 * Controls whether the legacy query is used or not.
	 * </p>
	 *
	 * @param kosLegacyQuery	If true, the legacy query is used.
	 */
	public void setKosLegacyQuery(boolean kosLegacyQuery) {
		this.kosLegacyQuery = kosLegacyQuery;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosElgaTitleDelimiter() {
		return this.kosElgaTitleDelimiter;
	}

	/**
	 * <p>
	 * Sets the String which separates the APPC and OTHER titles.
	 * </p>
	 *
	 * @param kosElgaTitleDelimiter	A String that separates the APPC from the OTHER titles.
	 */
	public void setKosElgaTitleDelimiter(String kosElgaTitleDelimiter) {
		this.kosElgaTitleDelimiter = kosElgaTitleDelimiter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAllowMultipleRefIdEntries() {
		return this.kosAllowMultipleRefIdEntries;
	}

	/**
	 * <p>
	 * If false, only 1 Reference ID entry is allowed.
	 * If true, multiple entries are allowed.
	 * </p>
	 *
	 * @param kosAllowMultipleRefIdEntries	True to have multiple Reference Ids.
	 */
	public void setKosAllowMultipleRefIdEntries(boolean kosAllowMultipleRefIdEntries) {
		this.kosAllowMultipleRefIdEntries = kosAllowMultipleRefIdEntries;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosAttributesCoercers() {
		return this.kosAttributesCoercers;
	}

	/**
	 * <p>
	 * Sets the KOS attributes coercer(s).
	 * </p>
	 *
	 * @param kosAttributesCoercers	Coerce the outgoing KOS attributes.
	 */
	public void setKosAttributesCoercer(String[] kosAttributesCoercers) {
		// The setter name is singular while the getter is plural; null is accepted and replaces
		// the empty default.
		this.kosAttributesCoercers = kosAttributesCoercers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosDoCacheSync() {
		return this.kosDoCacheSync;
	}

	/**
	 * <p>
	 * Controls if a move to sync the cache has to be done or not.
	 * </p>
	 *
	 * @param kosDoCacheSync	If true, a move to sync the cache will be done.
	 */
	public void setKosDoCacheSync(boolean kosDoCacheSync) {
		this.kosDoCacheSync = kosDoCacheSync;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosDoCacheSyncMoveAET() {
		return this.kosDoCacheSyncMoveAET;
	}

	/**
	 * <p>
	 * Sets the move destination used when 'isKosDoCacheSync' is set to true.
	 * </p>
	 *
	 * @param kosDoCacheSyncMoveAET	The AET where to send the DICOM series to be synchronised with the cache.
	 */
	public void setKosDoCacheSyncMoveAET(String kosDoCacheSyncMoveAET) {
		this.kosDoCacheSyncMoveAET = kosDoCacheSyncMoveAET;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosReplaceAttributes() {
		return this.kosReplaceAttributes;
	}

	/**
	 * <p>
	 * Sets the attributes that will be replaced.
	 * </p>
	 *
	 * @param kosReplaceAttributes	The attributes to be replaced.
	 */
	public void setKosReplaceAttributes(String[] kosReplaceAttributes) {
		// Stored as given; an empty array stays empty and null stays null.
		this.kosReplaceAttributes = kosReplaceAttributes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getKosDoCacheSyncRetryStep() {
		return this.kosDoCacheSyncRetryStep;
	}

	/**
	 * <p>
	 * This setter sets the time step for scheduling the delayed sync with local cache.
	 * </p>
	 *
	 * @param kosDoCacheSyncRetryStep	The number of minutes (in the future) for scheduling the delayed sync with local cache.
	 */
	public void setKosDoCacheSyncRetryStep(int kosDoCacheSyncRetryStep) {
		// The value is in minutes and is not range-checked; it stays 0 when never configured.
		this.kosDoCacheSyncRetryStep = kosDoCacheSyncRetryStep;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getKosDoCacheSyncGraceTimeMillis() {
		// Grace time is always disabled
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
		return this.appcCodeMaps;
	}

	/**
	 * Set code mapping configuration.
	 *
	 * @param appcCodeMaps	Code mapping configuration items.
	 */
	public void setAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
		// Stored as given, including null or an empty map.
		this.appcCodeMaps = appcCodeMaps;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosUseAppcCodeServer() {
		return this.kosUseAppcCodeServer;
	}

	/**
	 * <p>
	 * Controls the use of an APPC code server or not.
	 * </p>
	 *
	 * @param kosUseAppcCodeServer If true, an APPC code server will be used.
	 */
	public void setKosUseAppcCodeServer(boolean kosUseAppcCodeServer) {
		this.kosUseAppcCodeServer = kosUseAppcCodeServer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAllowIncompleteAppcCodes() {
		return this.kosAllowIncompleteAppcCodes;
	}

	/**
	 * <p>
	 * Controls if incomplete APPC codes are allowed or not.
	 * </p>
	 *
	 * @param kosAllowIncompleteAppcCodes If true, incomplete APPC codes are allowed.
	 */
	public void setKosAllowIncompleteAppcCodes(boolean kosAllowIncompleteAppcCodes) {
		this.kosAllowIncompleteAppcCodes = kosAllowIncompleteAppcCodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosComplementAppcCodes() {
		return this.kosComplementAppcCodes;
	}

	/**
	 * <p>
	 * If true, then incomplete APPC codes are complemented.
	 * </p>
	 *
	 * @param kosComplementAppcCodes If true, then the incomplete APPC codes are complemented.
	 */
	public void setKosComplementAppcCodes(boolean kosComplementAppcCodes) {
		this.kosComplementAppcCodes = kosComplementAppcCodes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosEnableA2R2() {
		return this.kosEnableA2R2;
	}

	/**
	 * <p>
	 * This setter enables the A2R2 feature.
	 * </p>
	 *
	 * @param kosEnableA2R2 If true, then A2R2 is enabled.
	 */
	public void setKosEnableA2R2(boolean kosEnableA2R2) {
		this.kosEnableA2R2 = kosEnableA2R2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs() {
		return this.a2r2ValuesConfigs;
	}

	/**
	 * <p>
	 * Set A2R2 configuration.
	 * </p>
	 *
	 * @param a2r2ValuesConfigs	A2R2 configuration items.
	 */
	public void setA2R2ValuesConfigs(Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs) {
		this.a2r2ValuesConfigs = a2r2ValuesConfigs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppcLogicNew() {
		return this.kosAppcLogicNew;
	}

	/**
	 * <p>
	 * Controls the new APPC logic usage.
	 * </p>
	 *
	 * @param kosAppcLogicNew If true, the new APPC logic usage is enabled, and the old is disabled.
	 */
	public void setKosAppcLogicNew(boolean kosAppcLogicNew) {
		this.kosAppcLogicNew = kosAppcLogicNew;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String[]> getKosAdditionalQueryTags() {
		return this.kosAdditionalQueryTags;
	}

	/**
	 * <p>
	 * Sets the additional query tags.
	 * </p>
	 *
	 * @param kosAdditionalQueryTags	Additional query tags.
	 */
	public void setKosAdditionalQueryTags(Map<String, String[]> kosAdditionalQueryTags) {
		// Stored as given; an empty map is not turned into null.
		this.kosAdditionalQueryTags = kosAdditionalQueryTags;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosDeleteDocument() {
		return this.kosDeleteDocument;
	}

	/**
	 * <p>
	 * Controls if a document is deleted after it is fully transmitted or not.
	 * </p>
	 *
	 * @param deleteDoc	If true, a document is deleted after being fully transmitted (default behavior).
	 */
	public void setKosDeleteDocument(boolean deleteDoc) {
		// Passing false overrides the constructor default of true.
		this.kosDeleteDocument = deleteDoc;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppcCodeServerIgnoreErrors() {
		return this.kosAppcCodeServerIgnoreErrors;
	}

	/**
	 * <p>
	 * Controls if errors for the APPC code server are ignored or not.
	 * </p>
	 *
	 * @param kosAppcCodeServerIgnoreErrors	Whether errors for the APPC code server are ignored (true) or not (false).
	 */
	public void setKosAppcCodeServerIgnoreErrors(boolean kosAppcCodeServerIgnoreErrors) {
		this.kosAppcCodeServerIgnoreErrors = kosAppcCodeServerIgnoreErrors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppcCodeServerQueryWithThreads() {
		return this.kosAppcCodeServerQueryWithThreads;
	}

	/**
	 * <p>
	 * This setter sets whether or not the APPC code server is queried with threads.
	 * </p>
	 * <p>
	 * By default, it is set false.
	 * </p>
	 *
	 * @param kosAppcCodeServerQueryWithThreads	By setting it true, enables the threads option, by setting it false, disables the threads option.
	 */
	public void setKosAppcCodeServerQueryWithThreads(boolean kosAppcCodeServerQueryWithThreads) {
		// Stays false unless configured, since the constructor does not set it.
		this.kosAppcCodeServerQueryWithThreads = kosAppcCodeServerQueryWithThreads;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosAppendSetId() {
		return this.kosAppendSetId;
	}

	/**
	 * <p>
	 * This setter sets whether a set Id is appended in the KOS.
	 * </p>
	 *
	 * @param kosAppendSetId	If true, a set Id is appended in the KOS. Else, no set Id is appended.
	 */
	public void setKosAppendSetId(boolean kosAppendSetId) {
		this.kosAppendSetId = kosAppendSetId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getKosSetIdEntry() {
		return this.kosSetIdEntry;
	}

	/**
	 * <p>
	 * This setter sets the entry containing the set Id for a KOS document entry.
	 * </p>
	 *
	 * @param kosSetIdEntry		The KOS Set Id Entry to be included in the KOS document.
	 */
	public void setKosSetIdEntry(String kosSetIdEntry) {
		this.kosSetIdEntry = kosSetIdEntry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosStudyPatReassignment() {
		return this.kosStudyPatReassignment;
	}

	/**
	 * <p>
	 * This setter sets if the Study Patient Re-assignment needs to be executed or not.
	 * </p>
	 *
	 * @param kosStudyPatReassignment	If true, the Study Patient Re-assignment needs to be executed, otherwise it is not executed.
	 */
	public void setKosStudyPatReassignment(boolean kosStudyPatReassignment) {
		this.kosStudyPatReassignment = kosStudyPatReassignment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosStudyPatReassignmentCheckPatientIdTask() {
		return this.kosStudyPatReassignmentCheckPatientIdTask;
	}

	/**
	 * <p>
	 * This setter sets whether the Patient ID is checked before executing the Study Patient Re-assignment task.
	 * </p>
	 *
	 * @param kosStudyPatReassignmentCheckPatientIdTask	If true, the task to check the patient ID is done.
	 */
	public void setKosStudyPatReassignmentCheckPatientIdTask(boolean kosStudyPatReassignmentCheckPatientIdTask) {
		this.kosStudyPatReassignmentCheckPatientIdTask = kosStudyPatReassignmentCheckPatientIdTask;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKosAllowedInstitutionNamesToElga() {
		return this.kosAllowedInstitutionNamesToElga;
	}

	/**
	 * <p>
	 * This setter sets which institution names are allowed to be sent to ELGA.
	 * </p>
	 *
	 * @param kosAllowedInstitutionNamesToElga		The institution names that are allowed to be sent to ELGA
	 */
	public void setKosAllowedInstitutionNamesToElga(String[] kosAllowedInstitutionNamesToElga) {
		// Stored as given, including null or an empty array.
		this.kosAllowedInstitutionNamesToElga = kosAllowedInstitutionNamesToElga;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getKosTitleLimit() {
		return this.kosTitleLimit;
	}

	/**
	 * <p>
	 * This setter sets the KOS document entry's title limit
	 * </p>
	 *
	 * @param kosTitleLimit		The character limit for the KOS document entry's title.
	 */
	public void setKosTitleLimit(int kosTitleLimit) {
		this.kosTitleLimit = kosTitleLimit;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getKosDescriptionLimit() {
		return this.kosDescriptionLimit;
	}

	/**
	 * <p>
	 * This setter sets the KOS document entry's description limit
	 * </p>
	 *
	 * @param kosDescriptionLimit		The character limit for the KOS document entry's description.
	 */
	public void setKosDescriptionLimit(int kosDescriptionLimit) {
		this.kosDescriptionLimit = kosDescriptionLimit;

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getKosElgaTitleAppcLimit() {
		return this.kosElgaTitleAppcLimit;
	}

	/**
	 * <p>
	 * This setter sets the KOS document entry's title APPC limit
	 * </p>
	 *
	 * @param kosElgaTitleAppcLimit		The character limit for the KOS document entry's title APPC.
	 */
	public void setKosElgaTitleAppcLimit(int kosElgaTitleAppcLimit) {
		this.kosElgaTitleAppcLimit = kosElgaTitleAppcLimit;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isKosQuery() {
		return this.kosQuery;
	}

	/**
	 * <p>
	 * Controls if the KOS query is done or not.
	 * </p>
	 *
	 * @param kosQuery If true, the KOS query is done.
	 */
	public void setKosQuery(boolean kosQuery) {
		this.kosQuery = kosQuery;
	}
}
