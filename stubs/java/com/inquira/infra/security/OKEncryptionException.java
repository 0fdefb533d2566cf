/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

public class OKEncryptionException extends Exception {
	public OKEncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
