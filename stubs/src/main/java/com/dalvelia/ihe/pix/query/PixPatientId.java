/*
 * Stand-in for the IHE actors' client library: a patient id in a domain, with its assigning
 * authority.
 */
package com.dalvelia.ihe.pix.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PixPatientId {

	protected final String id;
	protected final PixDomain domain;
	protected final String assigningAuthorityName;

	/** The assigning authority is the domain's name. */
	public PixPatientId(String id, PixDomain domain) {
		this(id, domain, domain.getName());
	}

	public PixPatientId(String id, PixDomain domain, String assigningAuthorityName) {
		this.id = id;
		this.domain = domain;
		this.assigningAuthorityName = assigningAuthorityName;
	}

	public String getId() {
		return id;
	}

	public PixDomain getDomain() {
		return domain;
	}

	public String getAssigningAuthorityName() {
		return assigningAuthorityName;
	}

	/** The ids in one of the domains; no domains given keeps all. */
	public static PixPatientId[] filterByDomainIds(PixPatientId[] ids, String[] domainIds) {
		return filter(ids, domainIds, true);
	}

	/** The ids of one of the assigning authorities; no names given keeps all. */
	public static PixPatientId[] filterByAssigningAuthorityNames(PixPatientId[] ids, String[] names) {
		return filter(ids, names, false);
	}

	protected static PixPatientId[] filter(PixPatientId[] ids, String[] values, boolean byDomain) {
		if (values == null || values.length == 0) return ids;
		List<String> keep = Arrays.asList(values);
		List<PixPatientId> ret = new ArrayList<PixPatientId>();
		for (PixPatientId pid : ids)
			if (keep.contains(byDomain ? pid.domain.getId() : pid.assigningAuthorityName)) ret.add(pid);
		return ret.toArray(new PixPatientId[ret.size()]);
	}

	/** The id as HL7 CX: id^^^name&amp;domain&amp;ISO. */
	@Override
	public String toString() {
		return id + "^^^" + (assigningAuthorityName == null ? "" : assigningAuthorityName) + "&" + domain.getId() + "&ISO";
	}
}
