/*
 * Declares the read-only configuration that KOS creation code reads from a rule: the creation
 * directory, failure behaviour, document metadata strings, merging rule, code maps, query switches
 * and metadata length limits. Callers read each setting through its getter. The nested XDSFlag
 * class carries one flag criterion whose values are kept in sorted order.
 */
package com.dalvelia.arc.handler.xdskos;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

public interface IKosInfoSource {

	/**
	 * The create flag is passed through to the implementation; SpoolFilesKos passes true. Callers
	 * must handle the declared IOException when the path is resolved.
	 */
	public File getKOSCreationDirectoryPath(boolean create) throws IOException;

	public boolean getFailOnStoreError();
	public KosAEExtension.PixFailureBehaviour getPixFailureBehaviour();

	public String getKosTitle();
	public String getKosDescription();
	public String getKosAuthor();
	public String getKosAuthorInstitution();
	public String getKosDocClass();
	public String getKosDocType();
	public String getKosDocFunction();
	public String getKosDocConfidentiality();
	public String getKosDocFacility();
	public String getKosAssigningAuthorityAccessionNumber();
	public boolean isKosAssigningAuthorityAccessionNumberOverride();
	public String[] getKosReferencedIds();
	public String getKosInfoQueryPolicy();
	public XDSFlag[] getKosXDSFlags();
	public String getUseKosRetrieveAET();
	public String getUseKosRetrieveLocUid();
	/**
	 * KosMergingRuleFactory turns Proxy and Router into rule objects; any other value gives no
	 * rule.
	 */
	public KosAEExtension.MergingRule getKosMergingRule();
	public boolean isKosAppendAPPCCodes();

	public String getKosXDSSourceId();

	public String getKosAuthorRole();
	public String getKosObserverName();
	public String getKosLanguageCode();
	/** Enable creation of ELGA-Specific Title */
	public boolean isKosElgaTitle();
	public String[] getKosModalityPriority();
	public Map<String,String> getKosFucoMapping();
	public boolean isKosAppendAcquisitionModalities();
	public boolean isKosAppendAnatomicRegions();
	public boolean isKosAppendStudyInstanceUID();

	public String getKosXDSDocumentUniqueIdOID();

	public EventCode[] getKosXDSEventCodes();

	public Map<String,Map<String,Map<String, String>>> getMultiMaps();

	public String[] getKosAppendAPPCCodeSchemeFilter();

	public boolean isKosLegacyQuery();
	public String getKosElgaTitleDelimiter();
	public boolean isKosAllowMultipleRefIdEntries();
	public String[] getKosAttributesCoercers();
	public boolean isKosDoCacheSync();
	public String getKosDoCacheSyncMoveAET();
	public long getKosDoCacheSyncGraceTimeMillis();
	public int getKosDoCacheSyncRetryStep();
	public String[] getKosReplaceAttributes();

	public Map<String, Map<String,IHECode>> getAppcCodeMaps();
	public boolean isKosUseAppcCodeServer();
	public boolean isKosAllowIncompleteAppcCodes();
	public boolean isKosComplementAppcCodes();

	public boolean isKosEnableA2R2();
	public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs();

	public boolean isKosAppcLogicNew();

	public Map<String, String[]> getKosAdditionalQueryTags();

	public boolean isKosDeleteDocument();

	public boolean isKosAppcCodeServerIgnoreErrors();
	public boolean isKosAppcCodeServerQueryWithThreads();

	public boolean isKosAppendSetId();
	public String getKosSetIdEntry();

	public boolean isKosStudyPatReassignment();
	public boolean isKosStudyPatReassignmentCheckPatientIdTask();

	// ELGA-specific configuration parameters
	public String[] getKosAllowedInstitutionNamesToElga();

	// Limit values for metadata entries provided to ELGA
	public int getKosTitleLimit();
	public int getKosDescriptionLimit();
	public int getKosElgaTitleAppcLimit();

	/** Controls if the KOS query is done or not. */
	public boolean isKosQuery();

	/********************************************************************************
	 * Definitions for XDS flag criteria
	 *******************************************************************************/
	public static class XDSFlag {

		/**
		 * name and slotName are public and set directly; values stays protected so it changes only
		 * through setValues, which sorts it.
		 */
		public String name;
		public String slotName;
		protected String[] values;

		public XDSFlag(String name) {
			this.name = name;
		}

		/**
		 * Arrays.sort works in place on the same array reference, so the caller's array is
		 * reordered too, e.g. {"b","a"} becomes {"a","b"}. A null array is stored as is and not
		 * sorted.
		 */
		public void setValues(String[] vals) {
			values = vals;
			if(values != null) {
				Arrays.sort(values);
			}
		}

		/**
		 * Returns the stored array itself, so a caller that writes into it changes this flag and
		 * can undo the sorted order.
		 */
		public String[] getValues() {
			return values;
		}

		@Override
		public String toString() {
			// A null values array is printed as the literal text null rather than through
			// Arrays.toString.
			return MessageFormat.format("XDSFlag:[class={0}|name={1}|slotName={2}|values={3}]",
					getClass().getName(),
					name,
					slotName,
					(values != null ? Arrays.toString(values) : "null"));
		}
	}
}
