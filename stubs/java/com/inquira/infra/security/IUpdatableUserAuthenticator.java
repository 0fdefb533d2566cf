/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

import com.inquira.infra.IRoleBasedUser;

public interface IUpdatableUserAuthenticator extends IAuthenticator {
	boolean enforcePasswordLifecycle();

	boolean isUpdateRequired(IRoleBasedUser roleBasedUser, boolean updatePersonalization);
}
