/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the DICOM tags the
 * project uses, with their numbers from the DICOM standard (PS3.6, PS3.7).
 */
package org.dcm4che3.data;

/**
 * Only the tags listed are defined here, unlike the Tag class of dcm4che3, which has a constant
 * for every element in the standard's data dictionary.
 */
public class Tag {
	public static final int AffectedSOPClassUID = 0x00000002;
	public static final int CommandField = 0x00000100;
	public static final int MessageID = 0x00000110;
	public static final int MessageIDBeingRespondedTo = 0x00000120;
	public static final int MoveDestination = 0x00000600;
	public static final int Status = 0x00000900;
	public static final int ErrorComment = 0x00000902;
	public static final int AffectedSOPInstanceUID = 0x00001000;
	public static final int NumberOfRemainingSuboperations = 0x00001020;
	public static final int NumberOfCompletedSuboperations = 0x00001021;
	public static final int NumberOfFailedSuboperations = 0x00001022;
	public static final int NumberOfWarningSuboperations = 0x00001023;
	public static final int FileMetaInformationGroupLength = 0x00020000;
	public static final int FileMetaInformationVersion = 0x00020001;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationClassUID = 0x00020012;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int IssuerOfAccessionNumberSequence = 0x00080051;
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int RetrieveAETitle = 0x00080054;
	public static final int InstanceAvailability = 0x00080056;
	public static final int Modality = 0x00080060;
	public static final int ModalitiesInStudy = 0x00080061;
	public static final int Manufacturer = 0x00080070;
	public static final int InstitutionName = 0x00080080;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int CodeValue = 0x00080100;
	public static final int CodingSchemeDesignator = 0x00080102;
	public static final int CodeMeaning = 0x00080104;
	public static final int StudyDescription = 0x00081030;
	public static final int ProcedureCodeSequence = 0x00081032;
	public static final int SeriesDescription = 0x0008103E;
	public static final int PerformingPhysicianName = 0x00081050;
	public static final int ManufacturerModelName = 0x00081090;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedSOPClassUID = 0x00081150;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int ReferencedSOPSequence = 0x00081199;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int AdmissionID = 0x00380010;
	public static final int PerformedProtocolCodeSequence = 0x00400260;
	public static final int RequestAttributesSequence = 0x00400275;
	public static final int RequestedProcedureID = 0x00401001;
	public static final int RelationshipType = 0x0040A010;
	public static final int ValueType = 0x0040A040;
	public static final int ConceptNameCodeSequence = 0x0040A043;
	public static final int PersonName = 0x0040A123;
	public static final int TextValue = 0x0040A160;
	public static final int ConceptCodeSequence = 0x0040A168;
	public static final int CurrentRequestedProcedureEvidenceSequence = 0x0040A375;
}
