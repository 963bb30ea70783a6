/*
 * Case-aware attribute set that also carries the DN of the entry it describes.
 */
package com.dalvelia.arc.config.attrs;

import javax.naming.directory.BasicAttributes;

public class BasicAttributesDN extends BasicAttributes {
	protected String dn;

	public BasicAttributesDN(boolean ignoreCase, String dn) {
		super(ignoreCase);
		this.dn = dn;
	}

	public String getDN() {
		return dn;
	}

}
