/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: keyword and VR of
 * each Tag constant (the keyword is the constant's name, the VR is from PS3.6).
 */
package org.dcm4che3.data;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ElementDictionary {

	private static final String VRS = "AffectedSOPClassUID UI CommandField US MessageID US MessageIDBeingRespondedTo US"
			+ " MoveDestination AE Status US ErrorComment LO AffectedSOPInstanceUID UI NumberOfRemainingSuboperations US"
			+ " NumberOfCompletedSuboperations US NumberOfFailedSuboperations US NumberOfWarningSuboperations US"
			+ " FileMetaInformationGroupLength UL FileMetaInformationVersion OB MediaStorageSOPClassUID UI"
			+ " MediaStorageSOPInstanceUID UI TransferSyntaxUID UI ImplementationClassUID UI SpecificCharacterSet CS"
			+ " SOPClassUID UI SOPInstanceUID UI StudyDate DA StudyTime TM AccessionNumber SH IssuerOfAccessionNumberSequence SQ"
			+ " QueryRetrieveLevel CS RetrieveAETitle AE InstanceAvailability CS Modality CS ModalitiesInStudy CS"
			+ " Manufacturer LO InstitutionName LO ReferringPhysicianName PN CodeValue SH CodingSchemeDesignator SH"
			+ " CodeMeaning LO StudyDescription LO ProcedureCodeSequence SQ SeriesDescription LO PerformingPhysicianName PN"
			+ " ManufacturerModelName LO ReferencedSeriesSequence SQ ReferencedSOPClassUID UI ReferencedSOPInstanceUID UI"
			+ " ReferencedSOPSequence SQ PatientName PN PatientID LO PatientBirthDate DA PatientSex CS StudyInstanceUID UI"
			+ " SeriesInstanceUID UI StudyID SH SeriesNumber IS AdmissionID LO PerformedProtocolCodeSequence SQ"
			+ " RequestAttributesSequence SQ RequestedProcedureID SH RelationshipType CS ValueType CS"
			+ " ConceptNameCodeSequence SQ PersonName PN TextValue UT ConceptCodeSequence SQ"
			+ " CurrentRequestedProcedureEvidenceSequence SQ";

	private static final Map<Integer, VR> vrs = new HashMap<>();
	private static final Map<Integer, String> keywords = new HashMap<>();
	private static final Map<String, Integer> tags = new HashMap<>();

	static {
		try {
			String[] pairs = VRS.split(" ");
			for (int i = 0; i < pairs.length; i += 2) {
				int tag = Tag.class.getField(pairs[i]).getInt(null);
				vrs.put(tag, VR.valueOf(pairs[i + 1]));
			}
			for (Field f : Tag.class.getFields()) {
				keywords.put(f.getInt(null), f.getName());
				tags.put(f.getName(), f.getInt(null));
			}
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The VR of the tag: group lengths are UL, tags not in the dictionary UN. */
	public static VR vrOf(int tag, String privateCreator) {
		if ((tag & 0xFFFF) == 0)
			return VR.UL;
		VR vr = vrs.get(tag);
		return vr != null ? vr : VR.UN;
	}

	/** The keyword of the tag, "" when it is not in the dictionary. */
	public static String keywordOf(int tag, String privateCreator) {
		String kw = keywords.get(tag);
		return kw != null ? kw : "";
	}

	/** The tag of the keyword, -1 when it is not in the dictionary. */
	public static int tagForKeyword(String keyword, String privateCreator) {
		Integer tag = tags.get(keyword);
		return tag != null ? tag : -1;
	}
}
