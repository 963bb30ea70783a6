package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.common.MultiMapsValueResolver;
import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.common.varfiller.function.impl.VarFillerFunctionAllInstitutionNames;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource.XDSFlag;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * Fills the lists of an XDS document entry (authors, reference ids, event codes, slots) from the
 * rule's settings and the DICOM data of the KOS, the study and its series. Rule values are
 * templates: VarFiller fills them, then the rule's multi maps resolve ${mmv:...} tokens.
 */
public class XDSListComposer {

	public static final String AccessionNumberType = "urn:ihe:iti:xds:2013:accession";
	public static final String SooSlot = "urn:ts-noebis:elgaSOO";
	public static final String AppcScheme = "urn:oid:1.2.40.0.34.5.38";
	public static final String[] AppcAxes = { "appcModalities", "appcLateralities", "appcProcedures", "appcAnatomies" };
	public static final String ModalityScheme = "DCM";

	// Tags named by number, as KosCreator does for the Anatomic Regions in Study Code Sequence
	protected static final int AnatomicRegionsInStudyCodeSequence = 0x00080063;
	protected static final int LocalNamespaceEntityID = 0x00400031;
	protected static final int UniversalEntityID = 0x00400032;
	protected static final int UniversalEntityIDType = 0x00400033;
	protected static final int Laterality = 0x00200060;
	protected static final int BodyPartExamined = 0x00180015;

	/**
	 * One author per filled author person (per series), each with the filled institutions and roles.
	 */
	public static void appendAuthor(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException {
		String[] persons = fill(rule.getKosAuthor(), rule, kos, sty, sers);
		String[] institutions = fill(rule.getKosAuthorInstitution(), rule, kos, sty, sers);
		String[] roles = fill(rule.getKosAuthorRole(), rule, kos, sty, sers);
		if (persons == null && institutions == null && roles == null)
			return;
		for (String person : persons != null ? persons : new String[] { null })
			doc.addAuthor(person, institutions, roles);
	}

	/**
	 * The author from the rule alone, with no DICOM data to fill its templates.
	 */
	public static void appendAuthor(XdsDocument doc, IKosInfoSource rule) throws ConfigurationException {
		appendAuthor(doc, rule, null, null, null);
	}

	/**
	 * The authors of the entry that a storno cancels sign the storno's submission set.
	 */
	public static void appendAuthor(XdsQueryResult entry, XdsSubmissionSet sub) {
		for (Object author : entry.getAuthors())
			sub.getMetadata().append("authors", author);
	}

	/**
	 * Each accession number of the study as "number^^^authority^urn:ihe:iti:xds:2013:accession". The
	 * authority is the study's issuer, or the rule's one if the study has none or the rule overrides.
	 */
	public static void appendAccessionNumbers(XdsDocument doc, IKosInfoSource rule, Attributes sty) {
		String[] accNos = sty.getStrings(Tag.AccessionNumber);
		if (accNos == null)
			return;
		String authority = rule.getKosAssigningAuthorityAccessionNumber();
		Sequence issuers = sty.getSequence(Tag.IssuerOfAccessionNumberSequence);
		if (!rule.isKosAssigningAuthorityAccessionNumberOverride() && issuers != null && !issuers.isEmpty()) {
			Attributes issuer = issuers.get(0);
			authority = String.join("&", nonNull(issuer.getString(LocalNamespaceEntityID)), nonNull(issuer.getString(UniversalEntityID)),
					nonNull(issuer.getString(UniversalEntityIDType)));
		}
		for (String accNo : accNos) {
			if (accNo != null && !accNo.trim().isEmpty())
				doc.addReferenceId(accNo + "^^^" + nonNull(authority) + "^" + AccessionNumberType);
		}
	}

	/**
	 * Each referenced id template adds its values, or only its first unless multiple entries are
	 * allowed.
	 */
	public static void appendCustomRefIds(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException {
		if (rule.getKosReferencedIds() == null)
			return;
		for (String tpl : rule.getKosReferencedIds()) {
			String[] values = fill(tpl, rule, kos, sty, sers);
			for (int i = 0; values != null && i < (rule.isKosAllowMultipleRefIdEntries() ? values.length : 1); i++)
				doc.addReferenceId(values[i]);
		}
	}

	/**
	 * With set ids on, the own-document set id entry: the components of the replaced entry's one
	 * (setId), or for a new entry the rule's set id entry template.
	 */
	public static void appendRefIdSetId(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers, String[] setId)
			throws ConfigurationException {
		if (!rule.isKosAppendSetId())
			return;
		String[] entry = setId != null ? new String[] { String.join("^", setId) } : fill(rule.getKosSetIdEntry(), rule, kos, sty, sers);
		if (entry != null)
			doc.addReferenceId(entry[0]);
	}

	/**
	 * A flag's slot is set to "true" when its filled template has a value among the flag's values
	 * (any value without a list).
	 */
	public static void appendCustomFlags(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException {
		if (rule.getKosXDSFlags() == null)
			return;
		for (XDSFlag flag : rule.getKosXDSFlags()) {
			String[] values = fill(flag.name, rule, kos, sty, sers);
			for (int i = 0; values != null && i < values.length; i++) {
				if (flag.getValues() == null || Arrays.binarySearch(flag.getValues(), values[i]) >= 0) {
					doc.setAdditionalSlotValue(flag.slotName, "true", true);
					break;
				}
			}
		}
	}

	/**
	 * The study's modalities as event codes of the DICOM scheme.
	 */
	public static void appendAcquisitionModalities(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException {
		String[] modalities = getModalitiesFromStudyOrSeries(sty, sers);
		if (!rule.isKosAppendAcquisitionModalities() || modalities == null)
			return;
		for (String modality : new LinkedHashSet<String>(Arrays.asList(modalities)))
			addEventCode(doc, ModalityScheme, modality, modality);
	}

	/**
	 * The study's Anatomic Regions in Study Code Sequence as event codes.
	 */
	public static void appendAnatomicRegions(XdsDocument doc, Attributes sty, IKosInfoSource rule) {
		Sequence regions = sty.getSequence(AnatomicRegionsInStudyCodeSequence);
		for (int i = 0; rule.isKosAppendAnatomicRegions() && regions != null && i < regions.size(); i++) {
			Attributes region = regions.get(i);
			addEventCode(doc, region.getString(Tag.CodingSchemeDesignator), region.getString(Tag.CodeValue), region.getString(Tag.CodeMeaning));
		}
	}

	/**
	 * The APPC code of each series (of the study without series): its modality, laterality,
	 * protocol code (else the study's procedure code) and body part (else the study's anatomic
	 * region) looked up in the four axis maps, from the container, else from its code server when
	 * the rule uses one, else from the rule. With all four axes the code is "m.l.p.a" of scheme
	 * AppcScheme; a missing axis is "0" if incomplete codes are allowed, else the series gives no
	 * code. Without a scheme filter only these codes are added, with one also the axis codes of the
	 * filter's schemes.
	 */
	public static void appendAPPCCodesFromCodeServer(XdsDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers) throws Exception {
		List<String[]> keys = new ArrayList<String[]>();
		Set<String> allKeys = new LinkedHashSet<String>();
		for (Attributes ser : sers != null && !sers.isEmpty() ? sers : Arrays.asList(sty)) {
			String[] key = { ser.getString(Tag.Modality), ser.getString(Laterality), firstCode(ser, Tag.PerformedProtocolCodeSequence, sty, Tag.ProcedureCodeSequence),
					ser.getString(BodyPartExamined) != null ? ser.getString(BodyPartExamined) : firstCode(sty, AnatomicRegionsInStudyCodeSequence, null, 0) };
			keys.add(key);
			for (String k : key) {
				if (k != null)
					allKeys.add(k);
			}
		}
		Map<String, Map<String, IHECode>> maps = appcContainer != null ? appcContainer.getAppcCodeMaps() : null;
		if (maps == null && appcContainer != null && appcContainer.getAppcCodeServerManager() != null && rule.isKosUseAppcCodeServer())
			maps = appcContainer.getAppcCodeServerManager().getAppcCodeMaps(allKeys.toArray(new String[allKeys.size()])).getResult();
		if (maps == null)
			maps = rule.getAppcCodeMaps();
		if (maps == null)
			return;
		List<String> filter = rule.getKosAppendAPPCCodeSchemeFilter() == null ? new ArrayList<String>() : Arrays.asList(rule.getKosAppendAPPCCodeSchemeFilter());
		Set<String> added = new LinkedHashSet<String>();
		for (String[] key : keys) {
			String[] codes = new String[AppcAxes.length];
			List<String> displays = new ArrayList<String>(AppcAxes.length);
			for (int i = 0; i < AppcAxes.length; i++) {
				IHECode code = key[i] == null || maps.get(AppcAxes[i]) == null ? null : maps.get(AppcAxes[i]).get(key[i]);
				codes[i] = code != null ? code.code : "0";
				if (code != null) {
					displays.add(code.meaning);
					if (filter.contains(code.schema) && added.add(code.schema + "|" + code.code))
						addEventCode(doc, code.schema, code.code, code.meaning);
				}
			}
			if (displays.size() == AppcAxes.length || (!displays.isEmpty() && rule.isKosAllowIncompleteAppcCodes())) {
				String code = String.join(".", codes);
				if ((filter.isEmpty() || filter.contains(AppcScheme)) && added.add(AppcScheme + "|" + code))
					addEventCode(doc, AppcScheme, code, String.join(" ", displays));
			}
		}
	}

	/**
	 * The rule's event codes: the code template filled (its first value, or each for a multivalue
	 * code); with a map the value is looked up in that multi map for code, schema and display.
	 */
	public static void appendEventCodes(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers) throws ConfigurationException {
		if (rule.getKosXDSEventCodes() == null)
			return;
		for (EventCode eventCode : rule.getKosXDSEventCodes()) {
			String[] values = fill(eventCode.code, rule, kos, sty, sers);
			for (int i = 0; values != null && i < (eventCode.multivalue ? values.length : 1); i++) {
				if (eventCode.map == null) {
					String[] meaning = fill(eventCode.meaning, rule, kos, sty, sers);
					addEventCode(doc, eventCode.schema, values[i], meaning != null ? meaning[0] : null);
				} else {
					Map<String, Map<String, String>> map = rule.getMultiMaps() != null ? rule.getMultiMaps().get(eventCode.map) : null;
					String[] code = MultiMapsValueResolver.getValuesFromMultiMapAsCodeMap(map != null ? map.get(values[i]) : null);
					if (code != null)
						addEventCode(doc, code[1], code[0], code[2]);
				}
			}
		}
	}

	/**
	 * Sets the SOO slot to "true" if a series' institution is not among the names allowed to ELGA.
	 */
	public static void appendSOOForNotAllowedInstitutionName(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos, List<Attributes> sers)
			throws ConfigurationException {
		String[] allowed = rule.getKosAllowedInstitutionNamesToElga();
		if (allowed == null || allowed.length == 0)
			return;
		String[] names = VarFiller.fill("${func:" + VarFillerFunctionAllInstitutionNames.Id + "}", kos, sty, sers, true, true);
		for (int i = 0; names != null && i < names.length; i++) {
			if (!Arrays.asList(allowed).contains(names[i])) {
				doc.setAdditionalSlotValue(SooSlot, "true", true);
				return;
			}
		}
	}

	/**
	 * The study's Modalities in Study, else the series' modalities; null without any.
	 */
	public static String[] getModalitiesFromStudyOrSeries(Attributes sty, List<Attributes> sers) throws ConfigurationException {
		String[] modalities = sty != null ? sty.getStrings(Tag.ModalitiesInStudy) : null;
		if (modalities != null && modalities.length > 0)
			return modalities;
		List<String> fromSeries = new ArrayList<String>();
		for (int i = 0; sers != null && i < sers.size(); i++) {
			if (sers.get(i).getString(Tag.Modality) != null)
				fromSeries.add(sers.get(i).getString(Tag.Modality));
		}
		return fromSeries.isEmpty() ? null : fromSeries.toArray(new String[fromSeries.size()]);
	}

	/**
	 * The distinct non-blank values of a rule template, per series, with multi map tokens resolved.
	 */
	protected static String[] fill(String tpl, IKosInfoSource rule, Attributes kos, Attributes sty, List<Attributes> sers) throws ConfigurationException {
		String[] values = VarFiller.fill(tpl, kos, sty, sers, true, true);
		for (int i = 0; values != null && i < values.length; i++)
			values[i] = MultiMapsValueResolver.fill(values[i], rule.getMultiMaps(), true);
		return values;
	}

	protected static void addEventCode(XdsDocument doc, String scheme, String code, String meaning) {
		doc.getEventCodeList().add(new ReqSoapClassification(scheme, code, meaning));
	}

	/**
	 * The code value of the first item of dcm's sequence, else of other's otherTag sequence.
	 */
	protected static String firstCode(Attributes dcm, int seqTag, Attributes other, int otherTag) {
		Sequence seq = dcm != null ? dcm.getSequence(seqTag) : null;
		if (seq != null && !seq.isEmpty() && seq.get(0).getString(Tag.CodeValue) != null)
			return seq.get(0).getString(Tag.CodeValue);
		return other != null ? firstCode(other, otherTag, null, 0) : null;
	}

	protected static String nonNull(String s) {
		return s != null ? s : "";
	}
}
