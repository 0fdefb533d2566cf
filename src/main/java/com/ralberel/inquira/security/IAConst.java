package com.ralberel.inquira.security;

public class IAConst {
	// ######################################################
	// List of properties specific to the Inquira Authenticator
	//
	public static final String AUTH_DISABLE_FALLBACK = "disable.fallback";
	public static final String AUTH_CLIENT_LIBRARY_ROLES = "client.library.user.roles";
	public static final String AUTH_CLIENT_LIBRARY_VIEWS = "client.library.user.views";
}
