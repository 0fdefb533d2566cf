/*
 * Extends the platform's role-based user with a per-instance map of user attributes, and sets the
 * inherited login id to the user id at construction.
 */
package com.ralberel.inquira.security;

import com.inquira.infra.security.UserAttribute;
import com.inquira.infra.security.impl.RoleBasedUser;

import java.security.Permissions;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IARoleBasedUser extends RoleBasedUser {
	private static final long serialVersionUID = -996961637694020111L;
	private static Log m_log = LogFactory.getLog(IARoleBasedUser.class);
	private Map<UserAttribute, String> m_attributes;

	public IARoleBasedUser(String userId, String domainName, String displayName, Principal principal, Set roles, Permissions permissions, long timeStamp) {
		super(userId, domainName, displayName, principal, roles, permissions, timeStamp);
		// For these users the login id and the user id are the same value.
		this.loginId = userId;
		m_attributes = new HashMap<UserAttribute, String>();
	}

	public String getAttribute(UserAttribute attr) {
		m_log.debug("getAttribute(\"" + attr.getName() + ":" + attr.getId() + ") called");
		// Absent attributes yield null; setAttribute overwrites any earlier value for the same
		// key.
		return m_attributes.containsKey(attr) ? m_attributes.get(attr) : null;
	}

	public void setAttribute(UserAttribute attr, String val) {
		m_attributes.put(attr, val);
	}

	@Override
	public String toString() {
		// Renders as userId:domain:displayName:timestamp:activeRoles.
		return this.userId + ":" + this.domain + ":" + this.displayName + ":" + this.timestamp + ":" + this.getActiveRoles();
	}
}
