/*
 * Collects authentication request fields into a name-to-value map. A VARS field of the form
 * key=value&key=value is then expanded into further entries in the same map. Callers read values
 * through get and has. isClibUser compares the USER_ID entry against the client.library.user
 * application property.
 */
package com.ralberel.inquira.security;

import com.inquira.infra.security.FieldValue;
import com.ralberel.inquira.utilities.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthFields {
	private static Log m_log = LogFactory.getLog(AuthFields.class);
	/**
	 * Keys are field names; a later duplicate or a VARS entry overwrites an earlier value with the
	 * same name.
	 */
	protected Map<String, String> m_args;
	private String PROP_CLIENT_LIBRARY_USER = "client.library.user";

	public AuthFields(FieldValue[] aFieldValues) {
		m_args = new HashMap<String, String>();
		parseFields(aFieldValues);
	}

	private void parseFields(FieldValue[] aFieldValues) {
		for(FieldValue fv : aFieldValues) {
			m_args.put(fv.getName(), fv.getValue());
			m_log.debug("AuthField: " + fv.getName() + " => " + fv.getValue());
		}
		if(m_args.containsKey("VARS")) {
			m_log.debug("Paring VARS field...");
			parseVars();
		}
	}

	// Splits the VARS field ("key=value&key=value") into individual arguments
	private void parseVars() {
		String vars = m_args.get("VARS");
		if(vars == null) {
			return;
		}
		StringTokenizer toks = new StringTokenizer(vars, "&");
		while(toks.hasMoreTokens()) {
			String pair = toks.nextToken();
			int idx = pair.indexOf('=');
			// idx > 0 skips tokens with no '=' or with an empty key: for "a=1&b=&=x&c", a maps to
			// "1", b maps to the empty string, and "=x" and "c" are dropped.
			if(idx > 0) {
				String key = pair.substring(0, idx);
				String val = pair.substring(idx + 1);
				m_log.debug("(VARS) Setting '" + key + "' => '" + val + "'");
				m_args.put(key, val);
			}
		}
	}

	//######################################################
	// Accessors
	//
	public String get(String key) {
		// Returns null both for absent keys and for keys mapped to null.
		return has(key) ? m_args.get(key) : null;
	}

	protected void put(String key, String val) {
		if(key != null)
			m_args.put(key, val);
	}

	public boolean has(String key) {
		return (m_args.containsKey(key)) && (m_args.get(key) != null);
	}

	protected boolean isClibUser() {
		String username = ApplicationProperties.get().getProperty(PROP_CLIENT_LIBRARY_USER);
		// The match against the untrimmed USER_ID is exact and case-sensitive; when the property
		// is unset the result is false.
		if(username != null && username.equals(m_args.get("USER_ID"))) {
			m_log.debug("isClibUser: true");
			return true;
		}
		m_log.debug("isClibUser: false");
		return false;
	}
}
