/*
 * Checks that getDecodedProperty returns clear text through OKResourceEncryption, which in the
 * stub decodes Base64; both a password and a plain flag are read.
 */
package com.ralberel.inquira.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApplicationPropertiesTest {

	@Test
	public void decodesBase64AndGivesBackClearText() {
		ApplicationProperties props = ApplicationProperties.get();
		assertEquals("clientlib-secret", props.getDecodedProperty("client.library.password"));
		assertEquals("false", props.getDecodedProperty("disable.fallback"));
	}
}
