/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security.impl;

import com.inquira.infra.IRoleBasedUser;

import java.security.Permissions;
import java.security.Principal;
import java.util.Set;

public class RoleBasedUser implements IRoleBasedUser {
	protected String userId;
	protected String loginId;
	protected String domain;
	protected String displayName;
	protected long timestamp;
	private final Set roles;
	private String emailAddress;

	public RoleBasedUser(String userId, String domainName, String displayName, Principal principal, Set roles, Permissions permissions, long timeStamp) {
		this.userId = userId;
		this.domain = domainName;
		this.displayName = displayName;
		this.roles = roles;
		this.timestamp = timeStamp;
	}

	public Set getActiveRoles() {
		return roles;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
