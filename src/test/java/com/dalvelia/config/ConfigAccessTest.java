/*
 * Loads the ADMIN configuration from the directory named by the ConfigAccess.DirProperty system
 * property and reads nested "ihe" values through IConfig; a sub-config that is not present comes
 * back as null.
 */
package com.dalvelia.config;

import static org.junit.Assert.*;

import com.dalvelia.event.EventManager;

import org.junit.Test;

public class ConfigAccessTest {

	@Test
	public void adminConfig() throws Exception {
		System.setProperty(ConfigAccess.DirProperty, "src/main/config");
		IConfig ihe = ConfigAccess.getConfig(EventManager.getInstance("ADMIN")).getConfig("ihe");
		assertEquals("1.2.40.0.34.99.1", ihe.getString("xds.domain"));
		IConfig pix = ihe.getConfig("pix.manager");
		assertEquals("data/pix", pix.getString("url"));
		assertTrue(pix.hasKey("kspwd"));
		assertNull(ihe.getConfig("pdq.supplier"));
	}
}
