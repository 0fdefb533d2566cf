/*
 * Stand-in for the InfoManager host type of this name. It is not the host's cipher: it decodes
 * Base64, and text that is not Base64 throws OKEncryptionException.
 */
package com.inquira.infra.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OKResourceEncryption {
	public static String decryptResource(String resource) throws OKEncryptionException {
		try {
			return new String(Base64.getDecoder().decode(resource), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new OKEncryptionException("not an encrypted resource", e);
		}
	}
}
