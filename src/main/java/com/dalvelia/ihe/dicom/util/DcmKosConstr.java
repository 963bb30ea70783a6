package com.dalvelia.ihe.dicom.util;

import com.dalvelia.thirdparty.dcm4che3.VaUIDUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Builds a Key Object Selection document: SOP common, KO series and document modules, the concept
 * name, study and patient modules, the current requested procedure evidence (study, series,
 * instances) and the content sequence.
 */
public class DcmKosConstr {

	// Tags named by number, as KosCreator does for the Anatomic Regions in Study Code Sequence
	protected static final int ContentDate = 0x00080023;
	protected static final int ContentTime = 0x00080033;
	protected static final int InstanceNumber = 0x00200013;
	protected static final int ContentSequence = 0x0040A730;
	protected static final int ContinuityOfContent = 0x0040A050;
	protected static final int ContentTemplateSequence = 0x0040A504;
	protected static final int MappingResource = 0x00080105;
	protected static final int TemplateIdentifier = 0x0040DB00;
	protected static final int CodingSchemeVersion = 0x00080103;
	protected static final int ReferencedPerformedProcedureStepSequence = 0x00081111;
	protected static final int RetrieveLocationUID = 0x0040E011;
	protected static final int StorageMediaFileSetUID = 0x00880140;

	protected static final int[] StudyModule = { Tag.StudyDate, Tag.StudyTime, Tag.ReferringPhysicianName, Tag.StudyID,
			Tag.AccessionNumber, Tag.IssuerOfAccessionNumberSequence, Tag.StudyDescription, Tag.AdmissionID };
	protected static final int[] StudyModuleType2 = { Tag.StudyDate, Tag.StudyTime, Tag.ReferringPhysicianName, Tag.StudyID,
			Tag.AccessionNumber };
	protected static final int[] PatientModule = { Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate, Tag.PatientSex };

	/**
	 * An evidence or reference item of the KOS.
	 */
	public static class RefDcm {
		protected Attributes attrs;

		protected RefDcm(Attributes attrs) {
			this.attrs = attrs;
		}

		public Attributes getAttributes() {
			return attrs;
		}
	}

	/**
	 * A study of the evidence sequence.
	 */
	public static class RefStudy extends RefDcm {

		protected RefStudy(Attributes attrs) {
			super(attrs);
		}

		public void setInfo(String description) {
			if (description != null)
				attrs.setString(Tag.StudyDescription, VR.LO, description);
		}

		/**
		 * size sizes the referenced series sequence when this adds its first series.
		 */
		public RefSeries addSeries(String serUid, int size) {
			Attributes ser = DcmConstr.addObj(assureSequence(attrs, Tag.ReferencedSeriesSequence, size));
			ser.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
			return new RefSeries(ser);
		}
	}

	/**
	 * A series of a referenced study; it holds its referenced instances.
	 */
	public static class RefSeries extends RefDcm {

		protected RefSeries(Attributes attrs) {
			super(attrs);
		}

		/**
		 * Null values are left out.
		 */
		public void setRetrieveInfo(String retrieveAET, String retrieveLocationUid, String fileSetUid) {
			if (retrieveAET != null)
				attrs.setString(Tag.RetrieveAETitle, VR.AE, retrieveAET);
			if (retrieveLocationUid != null)
				attrs.setString(RetrieveLocationUID, VR.UI, retrieveLocationUid);
			if (fileSetUid != null)
				attrs.setString(StorageMediaFileSetUID, VR.UI, fileSetUid);
		}

		/**
		 * A negative series number and null values are left out; the sequences are copied.
		 */
		public void setInfo(String modality, String description, int seriesNumber, Sequence performedProtocolCodes, Sequence requestAttributes) {
			if (modality != null)
				attrs.setString(Tag.Modality, VR.CS, modality);
			if (description != null)
				attrs.setString(Tag.SeriesDescription, VR.LO, description);
			if (seriesNumber >= 0)
				attrs.setInt(Tag.SeriesNumber, VR.IS, seriesNumber);
			copySequence(performedProtocolCodes, attrs, Tag.PerformedProtocolCodeSequence);
			copySequence(requestAttributes, attrs, Tag.RequestAttributesSequence);
		}

		/**
		 * size sizes the referenced SOP sequence when this adds its first instance.
		 */
		public void addInstance(String insUid, String clsUid, int size) {
			Attributes ins = DcmConstr.addObj(assureSequence(attrs, Tag.ReferencedSOPSequence, size));
			ins.setString(Tag.ReferencedSOPClassUID, VR.UI, clsUid);
			ins.setString(Tag.ReferencedSOPInstanceUID, VR.UI, insUid);
		}

		/**
		 * Marks a series without instances: its referenced SOP sequence is present and empty.
		 */
		public void addNoInstance() {
			assureSequence(attrs, Tag.ReferencedSOPSequence, 0);
		}
	}

	protected Attributes kos;

	public DcmKosConstr(String styUid) {
		Date now = new Date();
		kos = new Attributes();
		kos.setString(Tag.SOPClassUID, VR.UI, UID.KeyObjectSelectionDocumentStorage);
		kos.setString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID());
		kos.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		kos.setString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID());
		kos.setString(Tag.Modality, VR.CS, "KO");
		kos.setInt(Tag.SeriesNumber, VR.IS, 1);
		kos.setInt(InstanceNumber, VR.IS, 1);
		kos.setString(ContentDate, VR.DA, new SimpleDateFormat("yyyyMMdd").format(now));
		kos.setString(ContentTime, VR.TM, new SimpleDateFormat("HHmmss").format(now));
		kos.setString(Tag.ValueType, VR.CS, "CONTAINER");
		kos.setString(ContinuityOfContent, VR.CS, "SEPARATE");
		Attributes tpl = DcmConstr.addObj(kos.newSequence(ContentTemplateSequence, 1));
		tpl.setString(MappingResource, VR.CS, "DCMR");
		tpl.setString(TemplateIdentifier, VR.CS, "2010");
	}

	/**
	 * The document title, e.g. ("Manifest", "113030", "DCM", null); a null version is left out.
	 */
	public void setConceptName(String meaning, String code, String scheme, String schemeVersion) {
		Attributes cn = DcmConstr.addObj(kos.newSequence(Tag.ConceptNameCodeSequence, 1));
		cn.setString(Tag.CodeValue, VR.SH, code);
		cn.setString(Tag.CodingSchemeDesignator, VR.SH, scheme);
		if (schemeVersion != null)
			cn.setString(CodingSchemeVersion, VR.SH, schemeVersion);
		cn.setString(Tag.CodeMeaning, VR.LO, meaning);
	}

	public void setCharacterSet(Attributes src) {
		String[] cs = src.getStrings(Tag.SpecificCharacterSet);
		if (cs != null)
			kos.setString(Tag.SpecificCharacterSet, VR.CS, cs);
	}

	/**
	 * Copies the general study attributes of src; missing type 2 attributes are set empty.
	 */
	public void setStudyModule(Attributes src) {
		kos.addSelected(src, StudyModule);
		assureType2(StudyModuleType2);
	}

	public void setPatientModule(Attributes src) {
		kos.addSelected(src, PatientModule);
		assureType2(PatientModule);
	}

	/**
	 * Sets the Referenced Performed Procedure Step Sequence to copies of steps; null gives it empty.
	 */
	public void setRefPerfProcSteps(List<Attributes> steps) {
		Sequence seq = kos.newSequence(ReferencedPerformedProcedureStepSequence, steps == null ? 0 : steps.size());
		if (steps != null) {
			for (Attributes step : steps)
				DcmConstr.addObj(seq).addAll(step);
		}
	}

	/**
	 * Makes sure the evidence sequence exists, sized by size when it is created here.
	 */
	public void assureStudies(int size) {
		assureSequence(kos, Tag.CurrentRequestedProcedureEvidenceSequence, size);
	}

	/**
	 * size sizes the evidence sequence when this adds its first study.
	 */
	public RefStudy addStudy(String styUid, int size) {
		Attributes sty = DcmConstr.addObj(assureSequence(kos, Tag.CurrentRequestedProcedureEvidenceSequence, size));
		sty.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		return new RefStudy(sty);
	}

	/**
	 * Starts a new, empty content sequence of the given size.
	 */
	public Sequence addContentSeq(int size) {
		return kos.newSequence(ContentSequence, size);
	}

	public Attributes get() {
		return kos;
	}

	/**
	 * Appends one CONTAINS item to the content sequence for each instance the evidence references;
	 * this selects the referenced instances.
	 */
	public static void applySelection(Attributes kos) {
		Sequence content = assureSequence(kos, ContentSequence, 1);
		Sequence stys = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);
		for (int st = 0; stys != null && st < stys.size(); st++) {
			Sequence sers = stys.get(st).getSequence(Tag.ReferencedSeriesSequence);
			for (int se = 0; sers != null && se < sers.size(); se++) {
				Sequence inss = sers.get(se).getSequence(Tag.ReferencedSOPSequence);
				for (int i = 0; inss != null && i < inss.size(); i++) {
					Attributes item = DcmConstr.addObj(content);
					item.setString(Tag.RelationshipType, VR.CS, "CONTAINS");
					item.setString(Tag.ValueType, VR.CS, "COMPOSITE");
					Attributes ref = DcmConstr.addObj(item.newSequence(Tag.ReferencedSOPSequence, 1));
					ref.addSelected(inss.get(i), Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID);
				}
			}
		}
	}

	protected void assureType2(int[] tags) {
		for (int tag : tags) {
			if (!kos.contains(tag))
				kos.setNull(tag, ElementDictionary.vrOf(tag, null));
		}
	}

	protected static Sequence assureSequence(Attributes attrs, int tag, int size) {
		Sequence seq = attrs.getSequence(tag);
		return seq != null ? seq : attrs.newSequence(tag, size);
	}

	protected static void copySequence(Sequence src, Attributes dst, int tag) {
		if (src == null)
			return;
		Sequence seq = dst.newSequence(tag, src.size());
		for (int i = 0; i < src.size(); i++)
			DcmConstr.addObj(seq).addAll(src.get(i));
	}
}
