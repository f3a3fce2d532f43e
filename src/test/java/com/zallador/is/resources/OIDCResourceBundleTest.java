/*
 * Checks that message 19.7010 of OIDCResourceBundle, looked up through BundleUtil (whose stub
 * reads it as ISS.0019.7010), has both arguments filled in.
 */
package com.zallador.is.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.BundleUtil;

import org.junit.jupiter.api.Test;

class OIDCResourceBundleTest {

	@Test
	void messageIsFoundByKeyWithItsArgumentsFilledIn() {
		assertEquals("ID Token's authorized party claim azp does not match the OpenID Provider client ID app.",
				BundleUtil.getString(BundleUtil.getBundle(OIDCResourceBundle.class.getName()), "19.7010", new Object[] { "azp", "app" }));
	}
}
