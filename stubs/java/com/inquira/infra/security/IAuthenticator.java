/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

import com.inquira.infra.IUser;

import java.util.Map;

public interface IAuthenticator {
	IUser authenticate(FieldValue[] aFieldValues, Map roleMapArgs, long lAuthenticationServiceId) throws InquiraAuthenticationException;

	Field[] getAuthenticationFields() throws InquiraAuthenticationException;

	String getDomain();
}
