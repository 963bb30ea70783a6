/*
 * Stand-in for the DICOM toolkit (dcm4che3), which no registry here serves: the DICOM UIDs the
 * project uses, with their values from the DICOM standard (PS3.6).
 */
package org.dcm4che3.data;

public class UID {
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String KeyObjectSelectionDocumentStorage = "1.2.840.10008.5.1.4.1.1.88.59";
	public static final String InstanceAvailabilityNotificationSOPClass = "1.2.840.10008.5.1.4.33";
}
