/*
 * Checks how a SecurityRule allows or refuses a DIMSE for a given peer address, with rules looked
 * up by name through SecurityDeviceExtension; an unknown name returns null.
 */
package com.dalvelia.arc.handler.config.security;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.net.Dimse;
import org.junit.Test;

public class SecurityRuleTest {

	@Test
	public void allowedByAddressAndDimse() {
		Map<String, ISecurityRule> rules = new HashMap<String, ISecurityRule>();
		rules.put("find", new SecurityRule("find", new String[] { "10.0.0.1" }, new String[] { "C-FIND", "C-ECHO" }, new String[] { "C-FIND" }));
		rules.put("noStore", new SecurityRule("noStore", null, null, new String[] { "C-STORE" }));
		rules.put("none", new SecurityRule("none", new String[] { "*" }, null, new String[] { "*" }));
		SecurityDeviceExtension ext = new SecurityDeviceExtension();
		ext.setSecurityRules(rules);

		ISecurityRule find = ext.getSecurityRule("find");
		assertTrue(find.isAllowed("10.0.0.1", Dimse.C_FIND_RSP));
		assertFalse(find.isAllowed("10.0.0.1", Dimse.C_STORE_RQ));
		assertTrue("peers outside the filter are not governed", find.isAllowed("10.0.0.2", Dimse.C_STORE_RQ));
		// With no address list, noStore applies to every peer: C-STORE is refused and C-MOVE is
		// allowed.
		assertFalse(ext.getSecurityRule("noStore").isAllowed("10.0.0.2", Dimse.C_STORE_RQ));
		assertTrue(ext.getSecurityRule("noStore").isAllowed("10.0.0.2", Dimse.C_MOVE_RQ));
		// The wildcard rule refuses C-ECHO even from an unlisted address, and a rule with no lists
		// at all refuses it too.
		assertFalse(ext.getSecurityRule("none").isAllowed("10.0.0.2", Dimse.C_ECHO_RQ));
		assertFalse("no list denies", new SecurityRule("x", null, null, null).isAllowed("10.0.0.1", Dimse.C_ECHO_RQ));
		assertNull(ext.getSecurityRule("unknown"));
	}
}
