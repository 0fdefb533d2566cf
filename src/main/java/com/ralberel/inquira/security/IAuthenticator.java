/*
 * Platform authenticator that picks a login path for each request. A request whose USER_ID is not
 * the configured client library user goes to Ping, if the Ping fields make it a candidate. The
 * client library user goes to IMUser. Each authenticate call rebuilds the parsed fields and the
 * role map and stores them on the instance, replacing those of the previous call.
 */
package com.ralberel.inquira.security;

import com.inquira.infra.IUser;
import com.inquira.infra.security.Field;
import com.inquira.infra.security.FieldValue;
import com.inquira.infra.security.InquiraAuthenticationException;
import com.ralberel.inquira.security.ping.PingAuthFields;
import com.ralberel.inquira.security.ping.PingUser;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IAuthenticator implements com.inquira.infra.security.IAuthenticator {
	static Log m_log = LogFactory.getLog(IAuthenticator.class);
	Field[] m_aFields;
	String m_domain;
	AuthFields m_authArgs;
	RoleMap m_roleMap;

	public IAuthenticator() {
		super();
		// The domain comes from authentication properties and no fields are set, so
		// getAuthenticationFields returns null for an instance built this way.
		m_domain = AuthenticationProperties.get().getProperty("domain");
		m_aFields = null;
		m_log.debug("Instantiating IAuthenticator()...");
		m_log.debug("Domain is: " + m_domain);
	}

	public IAuthenticator(String domain, Field[] aFields) {
		m_domain = domain;
		m_aFields = aFields;
		m_log.debug("Instantiating IAuthenticator('" + domain + "',aFields)...");
	}

	public IUser authenticate(FieldValue[] aFieldValues, Map roleMapArgs, long lAuthenticationServiceId) throws InquiraAuthenticationException {
		IARoleBasedUser result= null;
		m_authArgs = new AuthFields(aFieldValues);
		m_roleMap = new RoleMap(roleMapArgs);
		
		m_log.info("authenticate() called");
		// The client library user skips the Ping check and is validated by IMUser only
		if(!m_authArgs.isClibUser() && result == null) {
			// PING
			PingAuthFields pingAuthFields = new PingAuthFields(m_authArgs);
			if(PingUser.isCandidate(pingAuthFields)) {
				result = new PingUser(pingAuthFields, m_domain, m_roleMap, lAuthenticationServiceId).asRoleBasedUser();
			}
		}
		// Reached with a null result only for the client library user; any other user who is not a
		// Ping candidate, or whom Ping rejects, gets null.
		if(result == null && m_authArgs.isClibUser()) {
			// Inquira Management
			result = new IMUser(m_authArgs, m_domain, m_roleMap, lAuthenticationServiceId).asRoleBasedUser();
		}
		return result;
	}

	public Field[] getAuthenticationFields() throws InquiraAuthenticationException {
		return m_aFields;
	}

	public String getDomain() {
		return m_domain;
	}
}
