/*
 * Holds the KOS settings of one application entity as a dcm4che AE extension and serves them
 * through the IKosInfoSource getters, mostly as plain field reads. Configuration code fills it
 * through the setters, a few of which convert or normalize. Enum settings arrive as constant names
 * and are turned into MergingRule or PixFailureBehaviour, and several arrays and one map are
 * stored as null when empty. Beyond storage, the KOS creation directory is resolved through the
 * SpoolAEExtension handed over at creation, and the cache-sync grace time is a fixed value.
 * assureKos keeps one instance per entity.
 */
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

public class KosAEExtension extends AEExtension implements IKosInfoSource {

	/**
	 * Constant names must match the configured string exactly, because setKosMergingRule converts
	 * it with valueOf.
	 */
	public static enum MergingRule {
		Proxy,
		Router,
	}
	
	/**
	 * Chosen by name through setPixFailureBehaviour, which takes no null, so the configured string
	 * must spell one of these constants exactly.
	 */
	public static enum PixFailureBehaviour {
		Reject,
		Accept,
		Ignore,
	}
	
    /**
     * Get-or-create: an entity that already carries a KosAEExtension keeps it and the given spool
     * is ignored, so passing a different spool on a later call does not move the KOS directory.
     * Only the first call on an entity creates the extension bound to that spool and registers it.
     */
    public static KosAEExtension assureKos(ApplicationEntity ae, SpoolAEExtension spool) {
        KosAEExtension kos = ae.getAEExtension(KosAEExtension.class);
        if (kos == null)
            ae.addAEExtension(kos = new KosAEExtension(spool));
        return kos;
    }
    
	private SpoolAEExtension spool;
	/**
	 * Unset booleans read false, ints 0 and object settings null; kosAttributesCoercers and
	 * kosDeleteDocument are the only fields that start otherwise.
	 */
	private boolean failOnStoreError;
	private PixFailureBehaviour pixFailureBehaviour;
	private String useKosRetrieveAET;
	private String useKosRetrieveLocationUid;
	private MergingRule kosMergingRule;
	
	private String kosTitle;
	private String kosDescription;
	private String kosDocClass;
	private String kosDocType;
	private String kosDocFunction;
	private String kosDocConfidentiality;
	private String kosDocFacility;
	private String kosAuthor;
	private String kosAuthorInstitution;
	private String kosAuthorRole;
	private String kosAssigningAuthorityAccessionNumber;
	private boolean kosAssigningAuthorityAccessionNumberOverride;
	private String[] kosReferencedIds;
	private XDSFlag[] kosXDSFlags;
	private String kosInfoQueryPolicy;
	private boolean kosAppendAPPCCodes;
	private String kosXDSSourceId;
	private String kosObserverName;
	private String kosLanguageCode;
	private boolean kosElgaTitle;
	private Map<String, String> kosFucoMapping;
	private String[] kosModalityPriority;
	private boolean kosAppendAcquisitionModality;
	private boolean kosAppendAnatomicRegions;
	private boolean kosAppendStudyInstanceUID;
	private String kosXDSDocumentUniqueIdOID;
	private EventCode[] kosXDSEventCodes;
	private Map<String, Map<String, Map<String, String>>> multiMaps;
	private String[] kosAppendAPPCCodeSchemeFilter;
	private boolean kosLegacyQuery;
	private String kosElgaTitleDelimiter;
	private boolean kosAllowMultipleRefIdEntries;
	/**
	 * Starts as an empty array rather than null, so readers get no entries without a null check
	 * until a setter stores something else.
	 */
	private String[] kosAttributesCoercers = new String[0];
	private boolean kosDoCacheSync;
	private String kosDoCacheSyncMoveAET;
	private String[] kosReplaceAttributes;
	private int kosDoCacheSyncRetryStep;
	private Map<String, Map<String, IHECode>> appcCodeMaps;
	private boolean kosUseAppcCodeServer;
	private boolean kosAllowIncompleteAppcCodes;
	private boolean kosComplementAppcCodes;
	private boolean kosEnableA2R2;
	private Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs;
	private boolean kosAppcLogicNew;
	private Map<String, String[]> kosAdditionalQueryTags;
	/**
	 * The only boolean here that defaults to true, so isKosDeleteDocument reports true unless
	 * configuration sets it false.
	 */
	private boolean kosDeleteDocument = true;
	private boolean kosAppcCodeServerIgnoreErrors;
	private boolean kosAppcCodeServerQueryWithThreads;
	private boolean kosAppendSetId;
	private String kosSetIdEntry;
	private boolean kosStudyPatReassignment;
	private boolean kosStudyPatReassignmentCheckPatientIdTask;
	private String[] kosAllowedInstitutionNamesToElga;
	/**
	 * Left at 0 when never configured; the setters apply no range check, so negative values are
	 * stored as given.
	 */
	private int kosTitleLimit;
	private int kosDescriptionLimit;
	private int kosElgaTitleAppcLimit;
	private boolean kosQuery;

	/**
	 * The spool is fixed here for the life of the extension, since no setter replaces it; a null
	 * spool shows up only when getKOSCreationDirectoryPath runs, as a NullPointerException.
	 */
	public KosAEExtension(SpoolAEExtension spool) {
		super();
		this.spool = spool;
	}

	@Override
	public File getKOSCreationDirectoryPath(boolean create) throws IOException {
		return this.spool.assureAbsolutePath(create, "kos");
	}
	
	@Override
	public boolean getFailOnStoreError() {
		return this.failOnStoreError;
	}

	public void setFailOnStoreError(boolean failOnStoreError) {
		this.failOnStoreError = failOnStoreError;
	}

	@Override
	public PixFailureBehaviour getPixFailureBehaviour() {
		return this.pixFailureBehaviour;
	}

	public void setPixFailureBehaviour(String pixFailureBehaviour) {
		// Converts by exact constant name: "Accept" works, while "accept" or any unknown name
		// throws IllegalArgumentException and null throws NullPointerException, in each case
		// leaving the previous value in place.
		this.pixFailureBehaviour = PixFailureBehaviour.valueOf(pixFailureBehaviour);
	}

	@Override
	public String getUseKosRetrieveAET() {
		return this.useKosRetrieveAET;
	}

	public void setUseKosRetrieveAET(String useKosRetrieveAETitle) {
		this.useKosRetrieveAET = useKosRetrieveAETitle;
	}

	@Override
	public String getUseKosRetrieveLocUid() {
		return this.useKosRetrieveLocationUid;
	}

	public void setUseKosRetrieveLocUid(String useKosRetrieveLocationUid) {
		this.useKosRetrieveLocationUid = useKosRetrieveLocationUid;
	}

	@Override
	public MergingRule getKosMergingRule() {
		return this.kosMergingRule;
	}

	public void setKosMergingRule(String kosMergingRule) {
		// Unlike setPixFailureBehaviour, null is accepted and clears the rule; a non-null name
		// must match a constant exactly, such as "Router", or valueOf throws
		// IllegalArgumentException.
		this.kosMergingRule = kosMergingRule != null ? MergingRule.valueOf(kosMergingRule) : null;
	}

	@Override
	public String getKosTitle() {
		return this.kosTitle;
	}

	public void setKosTitle(String kosTitle) {
		this.kosTitle = kosTitle;
	}

	@Override
	public String getKosDescription() {
		return this.kosDescription;
	}

	public void setKosDescription(String kosDescription) {
		this.kosDescription = kosDescription;
	}

	@Override
	public String getKosDocClass() {
		return this.kosDocClass;
	}

	public void setKosDocClass(String kosDocClass) {
		this.kosDocClass = kosDocClass;
	}

	@Override
	public String getKosDocType() {
		return this.kosDocType;
	}

	public void setKosDocType(String kosDocType) {
		this.kosDocType = kosDocType;
	}

	@Override
	public String getKosDocFunction() {
		return this.kosDocFunction;
	}

	public void setKosDocFunction(String kosDocFunction) {
		this.kosDocFunction = kosDocFunction;
	}

	@Override
	public String getKosDocConfidentiality() {
		return this.kosDocConfidentiality;
	}

	public void setKosDocConfidentiality(String kosDocConfidentiality) {
		this.kosDocConfidentiality = kosDocConfidentiality;
	}

	@Override
	public String getKosDocFacility() {
		return this.kosDocFacility;
	}

	public void setKosDocFacility(String kosDocFacility) {
		this.kosDocFacility = kosDocFacility;
	}

	@Override
	public String getKosAuthor() {
		return this.kosAuthor;
	}

	public void setKosAuthor(String kosAuthor) {
		this.kosAuthor = kosAuthor;
	}

	@Override
	public String getKosAuthorInstitution() {
		return this.kosAuthorInstitution;
	}

	public void setKosAuthorInstitution(String kosAuthorInstitution) {
		this.kosAuthorInstitution = kosAuthorInstitution;
	}

	@Override
	public String getKosAuthorRole() {
		return this.kosAuthorRole;
	}

	public void setKosAuthorRole(String kosAuthorRole) {
		this.kosAuthorRole = kosAuthorRole;
	}

	@Override
	public String getKosAssigningAuthorityAccessionNumber() {
		return this.kosAssigningAuthorityAccessionNumber;
	}

	/**
	 * Writes the accession-number assigning authority read by
	 * getKosAssigningAuthorityAccessionNumber, despite the shorter setter name.
	 */
	public void setKosAssigningAuthority(String kosAssigningAuthorityAccessionNumber) {
		this.kosAssigningAuthorityAccessionNumber = kosAssigningAuthorityAccessionNumber; 
	}

	@Override
	public boolean isKosAssigningAuthorityAccessionNumberOverride() {
		return this.kosAssigningAuthorityAccessionNumberOverride;
	}

	/**
	 * Pairs with isKosAssigningAuthorityAccessionNumberOverride; the setter uses the shortened
	 * name.
	 */
	public void setKosAssigningAuthOverride(boolean kosAssigningAuthorityAccessionNumberOverride) { 
		this.kosAssigningAuthorityAccessionNumberOverride = kosAssigningAuthorityAccessionNumberOverride;
	}

	@Override
	public String[] getKosReferencedIds() {
		return this.kosReferencedIds;
	}

	public void setKosReferencedIds(String[] kosReferencedIds) {
		// An empty array is stored as null, so getKosReferencedIds returns either null or a
		// non-empty array; new String[0] reads back as null. A non-empty array is kept by
		// reference, so later element changes by the caller show through.
		if (kosReferencedIds != null && kosReferencedIds.length == 0)
			kosReferencedIds = null;
		this.kosReferencedIds = kosReferencedIds;
	}

	@Override
	public XDSFlag[] getKosXDSFlags() {
		return this.kosXDSFlags;
	}

	public void setKosXDSFlags(XDSFlag[] kosXDSFlags) {
		// Same normalization as the referenced ids: an empty flag array reads back as null.
		if (kosXDSFlags != null && kosXDSFlags.length == 0)
			kosXDSFlags = null;
		this.kosXDSFlags = kosXDSFlags;
	}

	@Override
	public String getKosInfoQueryPolicy() {
		return this.kosInfoQueryPolicy;
	}

	public void setKosInfoQueryPolicy(String kosInfoQueryPolicy) {
		this.kosInfoQueryPolicy = kosInfoQueryPolicy;
	}

	@Override
	public boolean isKosAppendAPPCCodes() {
		return this.kosAppendAPPCCodes;
	}

	public void setKosAppendAPPCCodes(boolean kosAppendAPPCCodes) {
		this.kosAppendAPPCCodes = kosAppendAPPCCodes;
	}

	public String getKosXDSSourceId() {
		return kosXDSSourceId;
	}

	public void setKosXDSSourceId(String kosXDSSourceId) {
		this.kosXDSSourceId = kosXDSSourceId;
	}

	public String getKosObserverName() {
		return kosObserverName;
	}

	public void setKosObserverName(String kosObserverName) {
		this.kosObserverName = kosObserverName;
	}

	@Override
	public String getKosLanguageCode() {
		return this.kosLanguageCode;
	}

	public void setKosLanguageCode(String kosLanguageCode) {
		this.kosLanguageCode = kosLanguageCode;
	}

	public boolean isKosElgaTitle() {
		return kosElgaTitle;
	}

	public void setKosElgaTitle(boolean kosElgaTitle) {
		this.kosElgaTitle = kosElgaTitle;
	}

	@Override
	public String[] getKosModalityPriority() {
		return this.kosModalityPriority;
	}

	public void setKosModalityPriority(String[] kosModalityPriority) {
		// An empty priority list is stored as null; otherwise the caller's array is kept as given,
		// in its order.
		if (kosModalityPriority != null && kosModalityPriority.length == 0)
			kosModalityPriority = null;
		this.kosModalityPriority = kosModalityPriority;
	}

	@Override
	public Map<String, String> getKosFucoMapping() {
		return this.kosFucoMapping;
	}

	public void setKosFucoMapping(Map<String, String> kosFucoMapping) {
		// A map that is empty at the time of the call is stored as null; any other map is kept by
		// reference, so entries added or removed later by the caller show through the getter.
		if (kosFucoMapping != null && kosFucoMapping.size() == 0)
			kosFucoMapping = null;
		this.kosFucoMapping = kosFucoMapping;
	}

	@Override
	public boolean isKosAppendAcquisitionModalities() {
		// Reads kosAppendAcquisitionModality, which setKosAppendAcquisitionModality writes; the
		// getter name is plural but the field is the same.
		return this.kosAppendAcquisitionModality;
	}

	public void setKosAppendAcquisitionModality(boolean kosAppendAcquisitionModality) {
		this.kosAppendAcquisitionModality = kosAppendAcquisitionModality;
	}

	public boolean isKosAppendAnatomicRegions() {
		return this.kosAppendAnatomicRegions;
	}

	public void setKosAppendAnatomicRegions(boolean kosAppendAnatomicRegions) {
		this.kosAppendAnatomicRegions = kosAppendAnatomicRegions;
	}

	@Override
	public boolean isKosAppendStudyInstanceUID() {
		return this.kosAppendStudyInstanceUID;
	}

	public void setKosAppendStudyInstanceUID(boolean kosAppendStudyInstanceUID) {
		this.kosAppendStudyInstanceUID = kosAppendStudyInstanceUID;
	}

	@Override
	public String getKosXDSDocumentUniqueIdOID() {
		return this.kosXDSDocumentUniqueIdOID;
	}

	public void setKosXDSDocumentUniqueIdOID(String kosXDSDocumentUniqueIdOID) {
		this.kosXDSDocumentUniqueIdOID = kosXDSDocumentUniqueIdOID;
	}

	@Override
	public EventCode[] getKosXDSEventCodes() {
		return this.kosXDSEventCodes;
	}

	public void setKosXDSEventCodes(EventCode[] kosXDSEventCodes) {
		// Empty event-code arrays are stored as null, like the other normalized arrays.
		if (kosXDSEventCodes != null && kosXDSEventCodes.length == 0)
			kosXDSEventCodes = null;
		this.kosXDSEventCodes = kosXDSEventCodes;
	}

	@Override
	public Map<String, Map<String, Map<String, String>>> getMultiMaps() {
		return this.multiMaps;
	}

	public void setMultiMaps(Map<String, Map<String, Map<String, String>>> multiMaps) {
		// Stored by reference with no normalization, so an empty map stays empty instead of
		// becoming null as kosFucoMapping does.
		this.multiMaps = multiMaps;
	}

	@Override
	public String[] getKosAppendAPPCCodeSchemeFilter() {
		return this.kosAppendAPPCCodeSchemeFilter;
	}

	public void setKosAppendAPPCCodeSchemeFilter(String[] kosAppendAPPCCodeSchemeFilter) {
		// No normalization here: an empty filter array stays empty and is returned as such, unlike
		// the referenced ids or flags.
		this.kosAppendAPPCCodeSchemeFilter = kosAppendAPPCCodeSchemeFilter;
	}

	@Override
	public boolean isKosLegacyQuery() {
		return this.kosLegacyQuery;
	}

	public void setKosLegacyQuery(boolean kosLegacyQuery) {
		this.kosLegacyQuery = kosLegacyQuery;
	}

	public String getKosElgaTitleDelimiter() {
		return kosElgaTitleDelimiter;
	}

	public void setKosElgaTitleDelimiter(String kosElgaTitleDelimiter) {
		this.kosElgaTitleDelimiter = kosElgaTitleDelimiter;
	}

	@Override
	public boolean isKosAllowMultipleRefIdEntries() {
		return this.kosAllowMultipleRefIdEntries;
	}

	public void setKosAllowMultipleRefIdEntries(boolean kosAllowMultipleRefIdEntries) {
		this.kosAllowMultipleRefIdEntries = kosAllowMultipleRefIdEntries;
	}

	@Override
	public String[] getKosAttributesCoercers() {
		return this.kosAttributesCoercers;
	}

	public void setKosAttributesCoercer(String[] kosAttributesCoercers) {
		// Singular setter name for the plural field; a null argument replaces the empty default
		// with null.
		this.kosAttributesCoercers = kosAttributesCoercers;
	}

	public boolean isKosDoCacheSync() {
		return kosDoCacheSync;
	}

	public void setKosDoCacheSync(boolean kosDoCacheSync) {
		this.kosDoCacheSync = kosDoCacheSync;
	}

	public String getKosDoCacheSyncMoveAET() {
		return kosDoCacheSyncMoveAET;
	}

	public void setKosDoCacheSyncMoveAET(String kosDoCacheSyncMoveAET) {
		this.kosDoCacheSyncMoveAET = kosDoCacheSyncMoveAET;
	}

	@Override
	public String[] getKosReplaceAttributes() {
		return this.kosReplaceAttributes;
	}

	public void setKosReplaceAttributes(String[] kosReplaceAttributes) {
		// Kept as given, so an empty array is returned as empty rather than null.
		this.kosReplaceAttributes = kosReplaceAttributes;
	}

	@Override
	public int getKosDoCacheSyncRetryStep() {
		return this.kosDoCacheSyncRetryStep;
	}

	public void setKosDoCacheSyncRetryStep(int kosDoCacheSyncRetryStep) {
		// Stored unchecked, so 0 and negative steps are kept as given.
		this.kosDoCacheSyncRetryStep = kosDoCacheSyncRetryStep;
	}

	@Override
	public long getKosDoCacheSyncGraceTimeMillis() {
		// Returns the constant -1 whatever has been configured; no field or setter backs this
		// value.
		return -1L;
	}

	public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
		return appcCodeMaps;
	}

	public void setAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
		this.appcCodeMaps = appcCodeMaps;
	}

	@Override
	public boolean isKosUseAppcCodeServer() {
		return this.kosUseAppcCodeServer;
	}

	public void setKosUseAppcCodeServer(boolean kosUseAppcCodeServer) {
		this.kosUseAppcCodeServer = kosUseAppcCodeServer;
	}

	@Override
	public boolean isKosAllowIncompleteAppcCodes() {
		return this.kosAllowIncompleteAppcCodes;
	}

	public void setKosAllowIncompleteAppcCodes(boolean kosAllowIncompleteAppcCodes) {
		this.kosAllowIncompleteAppcCodes = kosAllowIncompleteAppcCodes;
	}

	@Override
	public boolean isKosComplementAppcCodes() {
		return this.kosComplementAppcCodes;
	}

	public void setKosComplementAppcCodes(boolean kosComplementAppcCodes) {
		this.kosComplementAppcCodes = kosComplementAppcCodes;
	}

	@Override
	public boolean isKosEnableA2R2() {
		return this.kosEnableA2R2;
	}

	public void setKosEnableA2R2(boolean kosEnableA2R2) {
		this.kosEnableA2R2 = kosEnableA2R2;
	}

	@Override
	public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs() {
		return this.a2r2ValuesConfigs;
	}

	public void setA2R2ValuesConfigs(Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs) {
		// Kept by reference with no empty-to-null step, like multiMaps.
		this.a2r2ValuesConfigs = a2r2ValuesConfigs;
	}

	@Override
	public boolean isKosAppcLogicNew() {
		return this.kosAppcLogicNew;
	}

	public void setKosAppcLogicNew(boolean kosAppcLogicNew) {
		this.kosAppcLogicNew = kosAppcLogicNew;
	}

	@Override
	public Map<String, String[]> getKosAdditionalQueryTags() {
		return kosAdditionalQueryTags;
	}

	public void setKosAdditionalQueryTags(Map<String, String[]> kosAdditionalQueryTags) {
		// Kept by reference; null and empty maps are stored as given.
		this.kosAdditionalQueryTags = kosAdditionalQueryTags;
	}

	@Override
	public boolean isKosDeleteDocument() {
		return this.kosDeleteDocument;
	}

	public void setKosDeleteDocument(boolean kosDeleteDocument) {
		// Setting false overrides the true default of the field.
		this.kosDeleteDocument = kosDeleteDocument;
	}

	/**
	 * @return the kosAppcCodeServerIgnoreErrors
	 */
	public boolean isKosAppcCodeServerIgnoreErrors() {
		return kosAppcCodeServerIgnoreErrors;
	}

	/**
	 * @param kosAppcCodeServerIgnoreErrors the kosAppcCodeServerIgnoreErrors to set
	 */
	public void setKosAppcCodeServerIgnoreErrors(boolean kosAppcCodeServerIgnoreErrors) {
		this.kosAppcCodeServerIgnoreErrors = kosAppcCodeServerIgnoreErrors;
	}

	/**
	 * @return the kosAppcCodeServerQueryWithThreads
	 */
	public boolean isKosAppcCodeServerQueryWithThreads() {
		return kosAppcCodeServerQueryWithThreads;
	}

	/**
	 * @param kosAppcCodeServerQueryWithThreads the kosAppcCodeServerQueryWithThreads to set
	 */
	public void setKosAppcCodeServerQueryWithThreads(boolean kosAppcCodeServerQueryWithThreads) {
		this.kosAppcCodeServerQueryWithThreads = kosAppcCodeServerQueryWithThreads;
	}

	/**
	 * @return the kosAppendSetId
	 */
	@Override
	public boolean isKosAppendSetId() {
		return kosAppendSetId;
	}

	/**
	 * @param kosAppendSetId the kosAppendSetId to set
	 */
	public void setKosAppendSetId(boolean kosAppendSetId) {
		this.kosAppendSetId = kosAppendSetId;
	}

	/**
	 * @return the kosSetIdEntry
	 */
	@Override
	public String getKosSetIdEntry() {
		return kosSetIdEntry;
	}

	/**
	 * @param kosSetIdEntry the kosSetIdEntry to set
	 */
	public void setKosSetIdEntry(String kosSetIdEntry) {
		this.kosSetIdEntry = kosSetIdEntry;
	}

	/**
	 * @return the kosStudyPatReassignment
	 */
	@Override
	public boolean isKosStudyPatReassignment() {
		return kosStudyPatReassignment;
	}

	/**
	 * @param kosStudyPatReassignment the kosStudyPatReassignment to set
	 */
	public void setKosStudyPatReassignment(boolean kosStudyPatReassignment) {
		this.kosStudyPatReassignment = kosStudyPatReassignment;
	}

	/**
	 * @return the kosStudyPatReassignmentCheckPatientIdTask
	 */
	@Override
	public boolean isKosStudyPatReassignmentCheckPatientIdTask() {
		return kosStudyPatReassignmentCheckPatientIdTask;
	}

	/**
	 * @param kosStudyPatReassignmentCheckPatientIdTask the kosStudyPatReassignmentCheckPatientIdTask to set
	 */
	public void setKosStudyPatReassignmentCheckPatientIdTask(boolean kosStudyPatReassignmentCheckPatientIdTask) {
		this.kosStudyPatReassignmentCheckPatientIdTask = kosStudyPatReassignmentCheckPatientIdTask;
	}

	/**
	 * @return the kosAllowedInstitutionNamesToElga
	 */
	@Override
	public String[] getKosAllowedInstitutionNamesToElga() {
		return kosAllowedInstitutionNamesToElga;
	}

	/**
	 * @param kosAllowedInstitutionNamesToElga the kosAllowedInstitutionNamesToElga to set
	 */
	public void setKosAllowedInstitutionNamesToElga(String[] kosAllowedInstitutionNamesToElga) {
		// No empty-to-null step, so an empty array is returned as empty.
		this.kosAllowedInstitutionNamesToElga = kosAllowedInstitutionNamesToElga;
	}

	@Override
	public int getKosTitleLimit() {
		return this.kosTitleLimit;
	}

	/**
	 * @param kosTitleLimit the kosTitleLimit to set
	 */
	public void setKosTitleLimit(int kosTitleLimit) {
		// Stored without range checks; an unset limit reads 0.
		this.kosTitleLimit = kosTitleLimit;
	}

	@Override
	public int getKosDescriptionLimit() {
		return this.kosDescriptionLimit;
	}

	/**
	 * @param kosDescriptionLimit the kosDescriptionLimit to set
	 */
	public void setKosDescriptionLimit(int kosDescriptionLimit) {
		// Same handling as the title limit: any int is kept, and 0 is what an unset limit reads.
		this.kosDescriptionLimit = kosDescriptionLimit;
	}

	@Override
	public int getKosElgaTitleAppcLimit() {
		return this.kosElgaTitleAppcLimit;
	}

	/**
	 * @param kosElgaTitleAppcLimit the kosElgaTitleAppcLimit to set
	 */
	public void setKosElgaTitleAppcLimit(int kosElgaTitleAppcLimit) {
		this.kosElgaTitleAppcLimit = kosElgaTitleAppcLimit;
	}

	@Override
	public boolean isKosQuery() {
		return this.kosQuery;
	}

	/**
	 * @param kosQuery If true, the KOS query is done.
	 */
	public void setKosQuery(boolean kosQuery) {
		// The field starts false, so the query stays off until a setter call with true.
		this.kosQuery = kosQuery;
	}

}
