/*
 * Host name verifier whose verify returns true for every host and session.
 */
package com.ralberel.inquira.security.ping;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class SimpleHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
