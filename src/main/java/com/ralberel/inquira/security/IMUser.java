/*
 * Validates a user against credentials taken from the parsed request fields. asRoleBasedUser first
 * calls load, which records the login and reads the disable.fallback flag, and then takes one of
 * two paths. The configured client library user is checked against a decrypted password from
 * application properties and gets its roles and views from authentication properties. Other users
 * are looked up through the inherited record, must be active, and must match its stored password.
 * Any failure yields null, and exceptions are logged rather than thrown.
 */
package com.ralberel.inquira.security;

import com.inquira.infra.security.OKResourceEncryption;
import com.inquira.infra.security.UserAttribute;
import com.inquira.util.security.SimplePrincipal;
import com.ralberel.inquira.utilities.ApplicationProperties;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Permissions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IMUser extends UserInfo {
	private static Log m_log = LogFactory.getLog(IMUser.class);
	private String m_username;
	private String m_password;
	private boolean m_disablefallback;

	public IMUser(AuthFields authArgs, String domain, RoleMap roleMap, long timestamp) {
		super(domain, timestamp);
		// USER_ID is trimmed before use, so " bob " logs in as "bob"; the password is kept exactly
		// as given.
		m_username = authArgs.has("USER_ID") ? authArgs.get("USER_ID").trim() : null;
		m_log.debug("authArgs('USER_ID') " + (authArgs.has("USER_ID") ? "exists." : " does not exist."));
		m_password = authArgs.has("PASSWORD") ? authArgs.get("PASSWORD") : null;

		m_log.debug("Constructing IMUser(" + m_username + ", " + (m_password == null ? "null" : "*******)"));
	}

	@Override
	public boolean load() {
		setLogin(m_username);

		// Set m_disablefallback based on 'disable.fallback' property
		ApplicationProperties props = ApplicationProperties.get();
		String disableFallback = props.getProperty(IAConst.AUTH_DISABLE_FALLBACK);
		
		// Only the exact lowercase string "true" disables fallback; "TRUE" or an unset property
		// leaves fallback enabled.
		m_disablefallback = (disableFallback != null && disableFallback.equals("true"));

		// A username made only of spaces fails here after trimming, but an empty password passes.
		return ((m_username != null) && (m_username.length() > 0) && (m_password != null));
	}

	@Override
	public IARoleBasedUser asRoleBasedUser() {
		IARoleBasedUser result = null;
		try {
			// load must run first because it sets the login and m_disablefallback, which the
			// branches below read.
			if(load()) {
				if(isClibUser()) {
					return validClibUser();
				} else if(m_disablefallback) {
					m_log.debug("Fallback is disabled, user authentication is rejected.");
					return null;
				} else if(exists()) {
					if(!isActive()) {
						m_log.debug("User is inactive, cannot be authenticated.");
						return null;
					}
					String password = m_user.getPassword();
					// Compares the UTF-8 bytes of both passwords with MessageDigest.isEqual; a
					// null stored password always fails.
					if(password != null && MessageDigest.isEqual(m_password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
						result = new IARoleBasedUser(getLogin(), getDomain(), m_user.getFirstName() + " "
								+ m_user.getLastName(), new SimplePrincipal(getDomain()), m_rolesAndViews, new Permissions(), getTimestamp());
						result.setAttribute(UserAttribute.FIRST_NAME, m_user.getFirstName());
						result.setAttribute(UserAttribute.LAST_NAME, m_user.getLastName());
						result.setEmailAddress(m_user.getEmail());
						m_log.debug("User constructed from IM record.");
					} else {
						m_log.debug("Password mismatch!");
					}
				} else {
					m_log.debug("User does not exist in database.");
				}
			} else {
				m_log.debug("Insufficient parameters to validate user.");
			}
		} catch(Exception ie) {
			m_log.error(ie.getMessage(), ie);
		}
		return result;
	}

	private boolean isClibUser() {
		// Allow the client library 'admin' to authenticate
		String adminuser = ApplicationProperties.get().getProperty("client.library.user");
		// An unset or empty property never matches, so in that case no username is treated as the
		// client library user.
		if(adminuser != null && !adminuser.equals("") && adminuser.equals(m_username)) {
			m_log.debug("Authenticating client library utility user (" + adminuser + ").");
			return true;
		}
		return false;
	}

	private boolean setClibRolesViews() {
		// Set the client library user roles and views
		AuthenticationProperties props = AuthenticationProperties.get();
		String cliroles = props.getProperty(IAConst.AUTH_CLIENT_LIBRARY_ROLES);
		String cliviews = props.getProperty(IAConst.AUTH_CLIENT_LIBRARY_VIEWS);
		// Exit immediately if the roles not configured
		if(cliroles == null) {
			m_log.error("no roles configured for client library user in authentication.properties");
			return false;
		}
		// Entries are separated by semicolons, so "a;b" adds roles a and b; an empty entry between
		// two semicolons is passed on as an empty string.
		String roles[] = cliroles.split(";");
		for(String srole : roles) {
			addRole(srole);
		}
		// Exit immediately if the views not configured
		if(cliviews == null) {
			m_log.error("no views configured for client library user in authentication.properties");
			return false;
		}
		String views[] = cliviews.split(";");
		for(String sview : views) {
			addView(sview);
		}
		return true;
	}

	private IARoleBasedUser validClibUser() {
		IARoleBasedUser result = null;
		ApplicationProperties props = ApplicationProperties.get();
		String clibpw = props.getProperty("client.library.password");
		if(clibpw != null && !clibpw.equals("")) {
			String passwordClear = null;
			try {
				// The stored property is decrypted before the comparison; a decryption failure
				// leaves the password null, so the user is rejected.
				passwordClear = OKResourceEncryption.decryptResource(clibpw);
			} catch(Exception e1) {
				m_log.error(e1.getMessage(), e1);
				passwordClear = null;
			}
			if(passwordClear != null && passwordClear.equals(m_password)) {
				if(setClibRolesViews() == false) {
					// if setClibRolesViews fails log will have details,
					return null;
				}
				// Construct the user, only include roles configured
				try {
					result = new IARoleBasedUser(m_username, getDomain(), "Client Library User", new SimplePrincipal(getDomain()), m_rolesAndViews,
							new Permissions(), getTimestamp());
					result.setAttribute(UserAttribute.FIRST_NAME, "ClientLib");
					result.setAttribute(UserAttribute.LAST_NAME, "Admin");
				} catch(Exception ie) {
					m_log.error(ie.getMessage(), ie);
					result = null;
				}
			}
		}
		return result;
	}
}
