/*
 * Routes authentication the same way as the plain authenticator, but through the updatable
 * interface, so the platform can also ask whether a user record needs updating. authenticate
 * stores the parsed fields on the instance and isUpdateRequired reads them. isUpdateRequired must
 * therefore follow an authenticate call on the same instance, and it reflects only the most recent
 * request. The password lifecycle is never enforced.
 */
package com.ralberel.inquira.security;

import com.inquira.infra.IRoleBasedUser;
import com.inquira.infra.IUser;
import com.inquira.infra.security.Field;
import com.inquira.infra.security.FieldValue;
import com.inquira.infra.security.IUpdatableUserAuthenticator;
import com.inquira.infra.security.InquiraAuthenticationException;
import com.ralberel.inquira.security.ping.PingAuthFields;
import com.ralberel.inquira.security.ping.PingUser;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IUpdatableAuthenticator implements IUpdatableUserAuthenticator {

	private static final Log m_log = LogFactory.getLog(IUpdatableAuthenticator.class);
	private final Field[] m_aFields;
	private final String m_domain;
	private AuthFields m_authArgs;
	private RoleMap m_roleMap;

	public IUpdatableAuthenticator() {
		// Uses the domain from authentication properties and no fields, so getAuthenticationFields
		// returns null for an instance built this way.
		m_domain = AuthenticationProperties.get().getProperty("domain");
		m_aFields = null;
		m_log.debug("IUpdatableAuthenticator: ctor()...");
		m_log.debug("IUpdatableAuthenticator: Domain is " + m_domain);
	}

	public IUpdatableAuthenticator(String domain, Field[] aFields) {
		m_domain = domain;
		m_aFields = aFields;
		m_log.debug("IUpdatableAuthenticator: Instantiating authenticator('" + domain + "',aFields)...");
	}

	public IUser authenticate(FieldValue[] aFieldValues, Map roleMapArgs, long lAuthenticationServiceId)
			throws InquiraAuthenticationException {
		IARoleBasedUser result = null;
		m_authArgs = new AuthFields(aFieldValues);
		m_roleMap = new RoleMap(roleMapArgs);

		m_log.info("IUpdatableAuthenticator: authenticate() called");
		// The client library user skips the Ping check and is validated by IMUser only
		if(!m_authArgs.isClibUser() && result == null) {
			// PING
			PingAuthFields pingAuthFields = new PingAuthFields(m_authArgs);
			if(PingUser.isCandidate(pingAuthFields)) {
				result = new PingUser(pingAuthFields, m_domain, m_roleMap, lAuthenticationServiceId).asRoleBasedUser();
			}
		}
		// Only the client library user reaches IMUser; other users who are not Ping candidates, or
		// whom Ping rejects, are returned as null.
		if(result == null && m_authArgs.isClibUser()) {
			// Inquira Management
			result = new IMUser(m_authArgs, m_domain, m_roleMap, lAuthenticationServiceId).asRoleBasedUser();
		}
		return result;
	}

	public String getDomain() {
		return m_domain;
	}

	public boolean enforcePasswordLifecycle() {
		return false;
	}

	public Field[] getAuthenticationFields() throws InquiraAuthenticationException {
		return m_aFields;
	}

	public boolean isUpdateRequired(IRoleBasedUser roleBasedUser, boolean updatePersonalization) {
		// Skips updates only for the client library user when personalization is not being
		// updated; every other case, including a personalization update for that user, returns
		// true.
		if(!updatePersonalization && m_authArgs.isClibUser()) {
			m_log.info("IUpdatableAuthenticator: isUpdateRequired FALSE");
			return false;
		}
		m_log.info("IUpdatableAuthenticator: isUpdateRequired TRUE");
		return true;
	}
}
