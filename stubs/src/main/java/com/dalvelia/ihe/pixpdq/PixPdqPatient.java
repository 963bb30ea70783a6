/*
 * Stand-in for the IHE actors' client library: a patient found by PIX or PDQ, its ids and (PDQ)
 * demographics.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixPatientId;

import java.util.Arrays;

public class PixPdqPatient {

	protected PixPatientId[] patientIds;
	protected PixPatientDemographics demographics;

	public PixPdqPatient(PixPatientId[] patientIds) {
		this(patientIds, null);
	}

	public PixPdqPatient(PixPatientId[] patientIds, PixPatientDemographics demographics) {
		this.patientIds = patientIds;
		this.demographics = demographics;
	}

	public PixPatientId[] getPatientIds() {
		return patientIds;
	}

	public void setPatientIds(PixPatientId[] patientIds) {
		this.patientIds = patientIds;
	}

	public PixPatientDemographics getDemographics() {
		return demographics;
	}

	@Override
	public String toString() {
		return Arrays.toString(patientIds) + (demographics == null ? "" : " " + demographics.asJson());
	}
}
