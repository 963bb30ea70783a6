/*
 * Builds a DICOM Key Object Selection (manifest) for one study by running Study Root C-FIND
 * queries at study, series and instance level and feeding each response into a DcmKosConstr. The
 * study response fills the patient and study modules, and each series adds a referenced series
 * carrying every instance found for it. After that, a fixed four-item content tree is attached.
 * Callers can pass level-keyed maps that add extra return keys to the queries ("Study", "Series",
 * "Instance") and copy extra tag paths into the manifest ("Kos", "Study", "Series"). Optional qry
 * and sers objects receive the raw study and series responses, and helpers can encode the manifest
 * or read references back out of it.
 */
package com.dalvelia.ihe.dicom.kos;

import com.dalvelia.ihe.dicom.util.DcmConstr;
import com.dalvelia.ihe.dicom.util.DcmKosConstr;
import com.dalvelia.ihe.dicom.util.DcmKosConstr.RefDcm;
import com.dalvelia.ihe.dicom.util.DcmKosConstr.RefStudy;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.util.TagUtils;

import static org.dcm4che3.data.VR.*;

public class KosCreator {

    /**
     * Orders series by SeriesNumber, breaking ties on SeriesInstanceUID text. A series without a
     * number counts as Integer.MAX_VALUE and sorts last, so numbers 3, none and 1 come out as 1,
     * 3, none.
     */
    protected static class SeriesNumberComparator
    implements Comparator<Attributes>
	{
        @Override
		public int compare(final Attributes o1, final Attributes o2) {
            int sn1 = o1.getInt(Tag.SeriesNumber, Integer.MAX_VALUE);
            int sn2 = o2.getInt(Tag.SeriesNumber, Integer.MAX_VALUE);
            if (sn1 == sn2) {
            	String id1 = o1.getString(Tag.SeriesInstanceUID);
            	String id2 = o2.getString(Tag.SeriesInstanceUID);
            	return id1.compareTo(id2);
            }
            return Integer.compare(sn1, sn2);
        }
    }

	public static byte[] createKosBytes(IAssociationSource assSrc, String styUid, String kosAET, String kosRetrLoc, Attributes qry,
			List<Attributes> sers, Map<String, String[]> additionalQueryTags, String observerName, LogWarn log, Map<String, String[]> additionalKosTags)
	throws Exception
	{
		Attributes kos = createKosObj(assSrc, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags, observerName, log, additionalKosTags);
		return convert(kos);
	}

	/**
	 * Encodes the dataset with a file meta header built from its own SOP Instance and Class UIDs,
	 * using Explicit VR Little Endian. The stream is closed before toByteArray so that any
	 * buffered output is included.
	 */
	public static byte[] convert(Attributes kos) throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DicomOutputStream dOut = new DicomOutputStream(bOut, UID.ExplicitVRLittleEndian);
		dOut.writeDataset(
			Attributes.createFileMetaInformation(kos.getString(Tag.SOPInstanceUID), kos.getString(Tag.SOPClassUID), UID.ExplicitVRLittleEndian),
			kos
			);
		dOut.close();
		return bOut.toByteArray();
	}

	/**
	 * Mutable holder for one warning text. Here it is only set when releasing the association
	 * fails, and a later warning overwrites an earlier one.
	 */
	public static class LogWarn {
		public String msg;
	}

	/**
	 * Opens its own find association, delegates to the Association overload, and always releases
	 * it. An IOException on release goes into log instead of being thrown, so it cannot replace
	 * the result or an exception already in flight; with a null log it is dropped.
	 */
	public static Attributes createKosObj(IAssociationSource assSrc, String styUid, String kosAET, String kosRetrLoc, Attributes qry,
			List<Attributes> sers, Map<String, String[]> additionalQueryTags, String observerName, LogWarn log, Map<String, String[]> additionalKosTags)
	throws Exception
	{
		Association as = assSrc.openFindAssociation();
		try {
			return createKosObj(as, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags, observerName, log, additionalKosTags);
		}
		finally {
			try {
				as.release();
			}
			catch(IOException io) {
				if (log != null)
					log.msg = "IOException on release association: " + io.toString();
			}
		}
	}

	/**
	 * Same as the full overload but copies no extra tags into the manifest.
	 */
	public static Attributes createKosObj(Association as, String styUid, String kosAET, String kosRetrLoc, Attributes qry,
			List<Attributes> sers, Map<String, String[]> additionalQueryTags, String observerName, LogWarn log)
	throws Exception
	{
		return createKosObj(as, styUid, kosAET, kosRetrLoc, qry, sers, additionalQueryTags, observerName, log, null);
	}

	/**
	 * Runs the queries in order: study, then series, then one instance query per series. A blank
	 * study UID throws before any query is sent. An unknown study returns null, while a study with
	 * no series throws after sers has already been filled.
	 */
	public static Attributes createKosObj(Association as, String styUid, String kosAET, String kosRetrLoc, Attributes qry,
			List<Attributes> sers, Map<String, String[]> additionalQueryTags, String observerName, LogWarn log, Map<String, String[]> additionalKosTags)
	throws Exception
	{
		if (styUid == null || styUid.isEmpty()) {
			throw new RuntimeException("C-FIND to " + as.getCalledAET() + " does not contain a valid StudyInstanceUID: >" + styUid + "< (between brackets).");
		}
		DcmKosConstr kc = new DcmKosConstr(styUid);
		kc.setConceptName("Manifest", "113030", "DCM", null);
		// Without an explicit AET, retrieve locations point at the queried peer.
		if (kosAET ==null) kosAET = as.getCalledAET();

		Attributes styKeys = new Attributes();
		styKeys.setString(Tag.QueryRetrieveLevel, CS, "STUDY");
		styKeys.setString(Tag.StudyInstanceUID, UI, styUid);
	    styKeys.setNull(Tag.StudyDate, DA);
	    styKeys.setNull(Tag.StudyTime, TM);
	    styKeys.setNull(Tag.StudyDescription, LO);
	    styKeys.setNull(Tag.StudyID, SH);
	    styKeys.setNull(Tag.AccessionNumber, SH);
	    styKeys.setNull(Tag.IssuerOfAccessionNumberSequence, SQ);
	    styKeys.setNull(Tag.ReferringPhysicianName, PN);
	    styKeys.setNull(Tag.PatientName, PN);
	    styKeys.setNull(Tag.PatientID, LO);
	    styKeys.setNull(Tag.PatientBirthDate, DA);
	    styKeys.setNull(Tag.PatientSex, CS);
		styKeys.setNull(Tag.ModalitiesInStudy, CS);
		styKeys.setNull(0x00080063, SQ); // Anatomic Regions in Study Code Sequence
		styKeys.setNull(Tag.AdmissionID, LO);
		styKeys.setNull(Tag.ProcedureCodeSequence, SQ);
		// Added keys never overwrite the keys above, because addTagsToQuery skips tags that are
		// already present.
		addTagsToQuery(styKeys, additionalQueryTags, "Study");
		List<Attributes> studies = find(as, styKeys, null);
		if (studies.size() == 0) {
			return null;
		}
		// Only the first study response is used, even if more than one comes back.
		Attributes sty = studies.get(0);
		if (qry != null)
			qry.addAll(sty);
		kc.setCharacterSet(sty);
		kc.setStudyModule(sty);
		// Copies the "Kos"-level tag paths from the study response into the manifest's root
		// dataset.
		addTagsToRefDcmKos(sty, kc.get(), additionalKosTags);
		kc.setPatientModule(sty);
		kc.setRefPerfProcSteps(null);
		RefStudy refSty = kc.addStudy(styUid, 1);
		refSty.setInfo(sty.getString(Tag.StudyDescription));
		addTagsToRefDcmStudy(sty, refSty, additionalKosTags);

		Attributes serKeys = new Attributes();
		serKeys.setString(Tag.QueryRetrieveLevel, CS, "SERIES");
		serKeys.setString(Tag.StudyInstanceUID, UI, styUid);
		serKeys.setNull(Tag.SeriesInstanceUID, UI);
		serKeys.setNull(Tag.Modality, CS);
		serKeys.setNull(Tag.SeriesDescription, LO);
		serKeys.setNull(Tag.SeriesNumber, IS);
		serKeys.setNull(Tag.RequestAttributesSequence, SQ);
		serKeys.setNull(Tag.Manufacturer, LO);
		serKeys.setNull(Tag.ManufacturerModelName, LO);
		serKeys.setNull(Tag.PerformedProtocolCodeSequence, SQ);
		serKeys.setNull(Tag.InstitutionName, LO);
		serKeys.setNull(Tag.PerformingPhysicianName, PN);
		addTagsToQuery(serKeys, additionalQueryTags, "Series");
		// The series come back sorted by SeriesNumberComparator, so referenced series appear in
		// manifest order by series number.
		List<Attributes> series = find(as, serKeys, new SeriesNumberComparator());
		if (sers != null)
			sers.addAll(series);
		if (series.isEmpty()) {
			throw new  RuntimeException("C-FIND to " + as.getCalledAET() + " on SERIES level did not resolve any series for Study " + styUid);
		}
		for (int s = 0; s < series.size(); s++) {
			Attributes serie = series.get(s);
			String serUid = serie.getString(Tag.SeriesInstanceUID);

			// A missing SeriesNumber is passed to setInfo below as -1.
			DcmKosConstr.RefSeries refSer = refSty.addSeries(serUid, series.size());
			refSer.setRetrieveInfo(kosAET, kosRetrLoc, null);

			refSer.setInfo(serie.getString(Tag.Modality), serie.getString(Tag.SeriesDescription), serie.getInt(Tag.SeriesNumber, -1),
					serie.getSequence(Tag.PerformedProtocolCodeSequence), serie.getSequence(Tag.RequestAttributesSequence));
			addTagsToRefDcmSeries(serie, refSer, additionalKosTags);

			Attributes insKeys = new Attributes();
			insKeys.setString(Tag.QueryRetrieveLevel, CS, "IMAGE");
			insKeys.setString(Tag.StudyInstanceUID, UI, styUid);
			insKeys.setString(Tag.SeriesInstanceUID, UI, serUid);
			insKeys.setNull(Tag.SOPInstanceUID, UI);
			insKeys.setNull(Tag.SOPClassUID, UI);
			addTagsToQuery(insKeys, additionalQueryTags, "Instance");
			List<Attributes> insts = find(as, insKeys, null);
			for (int i = 0; i < insts.size(); i++) {
				Attributes inst = insts.get(i);
				String insUid = inst.getString(Tag.SOPInstanceUID);
				String clsUid = inst.getString(Tag.SOPClassUID);
				refSer.addInstance(insUid, clsUid, insts.size());
			}
			// A series whose instance query matched nothing is still referenced, marked through
			// addNoInstance instead of being dropped.
			if (insts.isEmpty())
				refSer.addNoInstance();
		}
		// Runs after the series loop so that ModalitiesInStudy in qry is rebuilt from the series
		// actually found, replacing the value copied from the study response. If qry
		// or sers is null, nothing is set.
		assureModalitiesInStudy(qry, sers);
		fillContentSequence(kc, observerName);
		return kc.get();
	}

	/**
	 * Builds a manifest straight from supplied study and patient attributes without any query, so
	 * no series or instances are referenced beyond what assureStudies(1) sets up.
	 */
	public static Attributes createKosObj(Attributes src, String observerName)
	throws Exception
	{
		DcmKosConstr kc = new DcmKosConstr(src.getString(Tag.StudyInstanceUID));
		kc.setCharacterSet(src);
		kc.setStudyModule(src);
		kc.setPatientModule(src);
		kc.setRefPerfProcSteps(null);
		kc.assureStudies(1);
		kc.setConceptName("Manifest", "113030", "DCM", null);
		fillContentSequence(kc, observerName);
		return kc.get();
	}

	/**
	 * Sets ModalitiesInStudy on qry to the distinct, alphabetically sorted Modality values of the
	 * series. For series CT, MR, CT and one without a modality, the result is CT\MR. Any failure,
	 * such as a null argument, is printed and leaves qry unchanged.
	 */
	public static void assureModalitiesInStudy(Attributes qry, List<Attributes> sers) {
		try {
			Set<String> mods = new HashSet<String>();
			for (int i = 0; i < sers.size(); i++) {
				String mod = sers.get(i).getString(Tag.Modality);
				if (mod != null)
					mods.add(mod);
			}
			List<String> sorted = new ArrayList<String>(mods);
			Collections.sort(sorted);
			qry.setString(Tag.ModalitiesInStudy, VR.CS, sorted.toArray(new String[sorted.size()]));
		}
		catch(Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Rebuilds C-FIND-like results from an existing manifest. All manifest attributes are copied
	 * into sty, and each referenced series item is copied into a new Attributes added to sers.
	 * Only the first evidence study item is read, and an empty or absent evidence sequence leaves
	 * sers untouched.
	 */
	public static void fillCFindFromKOS(Attributes kos, Attributes sty, List<Attributes> sers) {
		sty.addAll(kos);
		Sequence currReqSeq = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (currReqSeq == null || currReqSeq.isEmpty())
			return;
		Sequence kosSeries = currReqSeq.get(0).getSequence(Tag.ReferencedSeriesSequence);
		for (int i = 0; i < kosSeries.size(); i++) {
			Attributes s = new Attributes();
			s.addAll(kosSeries.get(i));
			sers.add(s);
		}
		// ModalitiesInStudy is derived from whatever Modality the copied series items carry.
		assureModalitiesInStudy(sty, sers);
	}

	/**
	 * Adds four content items in this order: language (English), observer type (Person), observer
	 * name, and a text description. The observer name is stored as given, even when null.
	 */
	protected static void fillContentSequence(DcmKosConstr kc, String observerName) {

		Sequence cs = kc.addContentSeq(4);
		Attributes lang = DcmConstr.addObj(cs);
		fillRel(lang, "HAS CONCEPT MOD", "CODE");
		fillCnc(lang, "DCM", "121049", "Language of Content Item and Descendants");
		fillCod(lang, "ISO639_2", "eng", "English");
		Attributes obs = DcmConstr.addObj(cs);
		fillRel(obs, "HAS OBS CONTEXT", "CODE");
		fillCnc(obs, "DCM", "121005", "Observer Type");
		fillCod(obs, "DCM", "121006", "Person");
		Attributes per = DcmConstr.addObj(cs);
		fillRel(per, "HAS OBS CONTEXT", "PNAME");
		fillCnc(per, "DCM", "121008", "Person Observer Name");
		per.setString(Tag.PersonName, VR.PN, observerName);
		Attributes inf = DcmConstr.addObj(cs);
		fillRel(inf, "CONTAINS", "TEXT");
		fillCnc(inf, "DCM", "113012", "Key Object Description");
		inf.setString(Tag.TextValue, VR.UT, "Automatic created");
	}

	/**
	 * Sets the relationship and value type that each content item needs.
	 */
	private static void fillRel(Attributes attrs, String rel, String type) {
		attrs.setString(Tag.RelationshipType, VR.CS, rel);
		attrs.setString(Tag.ValueType, VR.CS, type);
	}

	/**
	 * Writes a single-item ConceptNameCodeSequence holding the code triple. Note that the scheme
	 * argument comes before the value.
	 */
	private static void fillCnc(Attributes attrs, String scheme, String value, String meaning) {
		Sequence cns = attrs.newSequence(Tag.ConceptNameCodeSequence, 1);
		Attributes cn = DcmConstr.addObj(cns);
		cn.setString(Tag.CodeValue, VR.SH, value);
		cn.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		cn.setString(Tag.CodeMeaning, VR.LO, meaning);
	}

	/**
	 * Same layout as fillCnc, but it fills ConceptCodeSequence, which holds the coded answer of a
	 * CODE item.
	 */
	private static void fillCod(Attributes attrs, String scheme, String value, String meaning) {
		Sequence ccs = attrs.newSequence(Tag.ConceptCodeSequence, 1);
		Attributes cc = DcmConstr.addObj(ccs);
		cc.setString(Tag.CodeValue, VR.SH, value);
		cc.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		cc.setString(Tag.CodeMeaning, VR.LO, meaning);
	}

	public static void applySelection(Attributes kos) {
		DcmKosConstr.applySelection(kos);
	}

	/**
	 * Sends one Study Root C-FIND at HIGH priority, offering Implicit VR Little Endian.
	 * Integer.MAX_VALUE is passed as the auto-cancel count, so results are not cut short. Every
	 * response that has a dataset is kept; the final status response carries none and is skipped
	 * by the null check.
	 */
	public static List<Attributes> find(Association as, Attributes keys, Comparator<Attributes> comp)
	throws Exception
	{
		final List<Attributes> result = new ArrayList<Attributes>();
		long startTime = System.currentTimeMillis();
		try {
			// Study Root Query/Retrieve Information Model - FIND
			DimseRSP rsp = as.cfind(UID.StudyRootQueryRetrieveInformationModelFIND, Priority.HIGH,
					 keys, UID.ImplicitVRLittleEndian, Integer.MAX_VALUE);
			while (rsp.next()) {
				Attributes res = rsp.getDataset();
				if (res != null)
					result.add(res);
			}
			// Without a comparator the order of the responses is kept as received.
			if (comp != null)
				Collections.sort(result, comp);
		}
		catch(Throwable th) {
			// Any failure, including one raised while sorting, is rethrown with the peer AET and
			// the elapsed milliseconds.
			throw new RuntimeException("C-FIND to " + as.getCalledAET() + " failed after " + (System.currentTimeMillis() - startTime) + "ms.", th);
		}
		return result;
	}

	/**
	 * A manifest counts as empty when its CurrentRequestedProcedureEvidenceSequence is absent or
	 * has no items, whatever the other content.
	 */
	public static boolean isEmpty(Attributes kos) {
		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStys == null || refStys.isEmpty())
			return true;
		return false;
	}

	/**
	 * Finds the referenced series item for a study UID and series UID by linear search, taking the
	 * first match at each level. It returns null when the manifest, the study UID, the evidence
	 * sequence or a matching study or series is missing.
	 */
	public static Attributes getReference(Attributes kos, String styUid, String serUid) {
		if (kos == null) return null;
		if (styUid == null) return null;

		Sequence refStys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		if (refStys == null) return null;

		Attributes styRef = null;
		for (int st=0; st < refStys.size() && styRef == null; st++) {
			Attributes sty = refStys.get(st);
			if (styUid.equals(sty.getString(Tag.StudyInstanceUID))) {
				styRef = sty;
			}
		}
		if (styRef == null) return null;
		Sequence refSers = styRef.getSequence(Tag.ReferencedSeriesSequence);

		Attributes serRef = null;
		for (int se=0; se < refSers.size() && serRef == null; se++) {
			Attributes ser = refSers.get(se);
			if (serUid.equals(ser.getString(Tag.SeriesInstanceUID))) {
				serRef = ser;
			}
		}
		return serRef;
	}

	/* Kos utilities */
	/**
	 * Add the given tags as empty return keys to a C-Find request, unless already present
	 * @param query Request getting the tags
	 * @param tagsToAdd Names of the tags to add to the request
	 */
	public static void addTagsToQuery(Attributes query, String[] tagsToAdd) {
		if (query == null || tagsToAdd == null || tagsToAdd.length <= 0) {
			return;
		}

		int actualTag;
		boolean alreadyContains;
		VR vrOfTag;
		for (String currentTag : tagsToAdd) {
			// Tag names are resolved by keyword through TagUtils.forName, so entries must be DICOM
			// keywords such as PatientAge.
			actualTag = TagUtils.forName(currentTag);
			alreadyContains = query.contains(actualTag);
			if (!alreadyContains) {
				// The VR is looked up in the standard dictionary, with no private creator.
				vrOfTag = ElementDictionary.vrOf(actualTag, null);
				query.setNull(actualTag, vrOfTag);
			}
		}
	}

	/**
	 * Add the tags configured for the given level as empty return keys to a C-Find request
	 * @param query Request getting the tags
	 * @param queryTags Mapping between level and tags to add to request
	 * @param queryLevel level to get
	 */
	public static void addTagsToQuery(Attributes query, Map<String, String[]> queryTags, String queryLevel) {
		if (query == null || queryLevel == null || queryTags == null || queryTags.isEmpty()) {
			return;
		}
		// A level with no configured entry yields null, and the inner overload returns without
		// changes.
		String[] foundTagsToAdd = queryTags.get(queryLevel);
		addTagsToQuery(query, foundTagsToAdd);
	}

	/**
	 * Copy the tags configured for the given level from source to target
	 * @param source Attributes providing the tag values
	 * @param target Attributes which gets filled with content
	 * @param dcmTagsPaths Mapping between level and tag paths to copy
	 * @param level level to get
	 */
	protected static void addTagsToDcm(Attributes source, Attributes target, Map<String, String[]> dcmTagsPaths, String level) {
		// Nothing is copied unless all inputs are present and the level has at least one path.
		if (source == null || target == null || dcmTagsPaths == null || dcmTagsPaths.isEmpty() || level == null) {
			return;
		}

		String[] tagsToAdd = dcmTagsPaths.get(level);
		if (tagsToAdd == null || tagsToAdd.length <= 0) {
			return;
		}

		// Each configured path is parsed into an int tag path, and addSelected copies the value
		// found along that path from source into target.
		int[][] tagPaths = DcmTagValueUtil.parseTagPath(tagsToAdd);
		for (int[] currentTagPath : tagPaths) {
			target.addSelected(source, currentTagPath);
		}
	}

	protected static void addTagsToRefDcmKos(Attributes source, Attributes target, Map<String, String[]> dcmTagsPaths) {
		addTagsToDcm(source, target, dcmTagsPaths, "Kos");
	}

	/**
	 * A null reference object makes this a no-op. The "Study" paths are copied into the referenced
	 * study item, not the manifest root.
	 */
	protected static void addTagsToRefDcmStudy(Attributes study, RefDcm refStudy, Map<String, String[]> dcmTagsPaths) {
		if (refStudy != null) {
			addTagsToDcm(study, refStudy.getAttributes(), dcmTagsPaths, "Study");
		}
	}

	/**
	 * The "Series" paths are copied from one series response into its referenced series item, once
	 * per series in the loop above.
	 */
	protected static void addTagsToRefDcmSeries(Attributes series, RefDcm refSeries, Map<String, String[]> dcmTagsPaths) {
		if (refSeries != null) {
			addTagsToDcm(series, refSeries.getAttributes(), dcmTagsPaths, "Series");
		}
	}

}
