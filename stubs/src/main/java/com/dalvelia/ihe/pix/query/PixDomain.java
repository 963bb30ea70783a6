/*
 * Stand-in for the IHE actors' client library: a patient identifier domain (assigning authority
 * OID and name); each id stands for one shared instance.
 */
package com.dalvelia.ihe.pix.query;

import java.util.HashMap;
import java.util.Map;

public class PixDomain {

	protected static final Map<String, PixDomain> Known = new HashMap<String, PixDomain>();

	protected final String id;
	protected String name;

	protected PixDomain(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static PixDomain get(String id) {
		return get(id, null);
	}

	/** The domain of this id; a given name is kept as the domain's name. */
	public static synchronized PixDomain get(String id, String name) {
		PixDomain d = Known.get(id);
		if (d == null) Known.put(id, d = new PixDomain(id, name));
		else if (name != null) d.name = name;
		return d;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
