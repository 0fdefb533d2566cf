/*
 * Wraps the submitted AuthFields and reads the Ping reference and the SSO header values from it.
 * PingUser uses the reference for the attribute pickup, and uses the SSO values when a login
 * header is present.
 */
package com.ralberel.inquira.security.ping;

import com.ralberel.inquira.security.AuthFields;

public class PingAuthFields {
	
	private String reference; 
	private AuthFields fields;

	public PingAuthFields(AuthFields fields) {
		this.fields = fields;
	}
	
	public String getReference() {
		// The value under FIELD_REFERENCE ("PASSWORD") is taken first; when it is null or empty,
		// the lowercase "password" key is tried instead. The result is kept in the reference field
		// on every call.
		reference = this.fields.get(PingConst.FIELD_REFERENCE);
		if ((reference == null) || (reference.equals(""))) {
			reference = this.fields.get("password");
		}
		// Null is returned only when neither key exists. If a key exists but its value is empty,
		// the empty or null value read above is returned.
		return (this.hasReference()) ? reference : null;
	}
	
	public boolean hasReference() {
		// True when either key exists, even with an empty value, so callers such as isCandidate
		// must also check the value.
		return this.fields.has(PingConst.FIELD_REFERENCE) || this.fields.has("password");
	}
	
	public boolean hasSSOLogin() {
		return this.fields.has(PingConst.SSO_USERNAME);
	}
	
	public String getLogin() {
		return fields.get(PingConst.SSO_USERNAME);
	}
	
	public String getEmail() {
		return fields.get(PingConst.SSO_EMAIL);
	}
	
	public String getFirst() {
		return fields.get(PingConst.SSO_FIRST);
	}
	
	public String getLast() {
		return fields.get(PingConst.SSO_LAST);
	}
	
	public String getBadge() {
		return fields.get(PingConst.SSO_BADGE);
	}
}
