package com.dalvelia.arc.handler.xdskos;

/**
 * Supplies the issuer settings for patient IDs; see each getter for the expected format.
 */
public interface IPatientIdInfoSource {

	/**
	 * Domain has to be configured with the following format that it is possible
	 * to figure out hierarchical ID assignment via:
	 * AssigningAuthority:AssigningFacility (see DICOM attribute IssuerOfPatientID)
	 */
	public String getPatientIdDomain();

	/**
	 * Namespace of the PatientID.
	 */
	public String getPatientIdNamespace();
}
