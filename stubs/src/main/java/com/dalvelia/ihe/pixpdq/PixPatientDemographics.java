/*
 * Stand-in for the IHE actors' client library: a patient's demographics as the PDQ supplier
 * answers them.
 */
package com.dalvelia.ihe.pixpdq;

import org.json.JSONObject;

public class PixPatientDemographics {

	protected final String name, birthDate, sex;

	public PixPatientDemographics(String name, String birthDate, String sex) {
		this.name = name;
		this.birthDate = birthDate;
		this.sex = sex;
	}

	public String getName() {
		return name;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getSex() {
		return sex;
	}

	public JSONObject asJson() {
		return new JSONObject().put("name", name).put("birthDate", birthDate).put("sex", sex);
	}
}
