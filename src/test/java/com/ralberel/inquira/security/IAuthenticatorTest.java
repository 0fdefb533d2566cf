package com.ralberel.inquira.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inquira.infra.security.FieldValue;
import com.ralberel.inquira.security.ping.PingUserTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.OracleDatabase;
import standin.PingFederate;

public class IAuthenticatorTest {
	/**
	 * The roles expected for jsmith, shared by two tests.
	 */
	private static final Set<String> JSMITH = roles("G_SUPPORT", "V_COMPANY", "V_PARTNER", "R_AUTHOR", "R_REVIEWER");

	@BeforeClass
	public static void hosts() throws Exception {
		OracleDatabase.start();
		PingFederate.start();
	}

	/**
	 * Returns a set so that role comparisons ignore order; IMUserTest reuses it.
	 */
	static Set<String> roles(String... roles) {
		return new HashSet<String>(Arrays.asList(roles));
	}

	private static FieldValue[] sso(String login) {
		return new FieldValue[] { new FieldValue("sso_username", login), new FieldValue("sso_email", login + "@company.example"),
				new FieldValue("sso_first", "First"), new FieldValue("sso_last", "Last"), new FieldValue("sso_badge", "E1") };
	}

	private static FieldValue[] clientLibrary(String password) {
		return new FieldValue[] { new FieldValue("USER_ID", "clientlib"), new FieldValue("PASSWORD", password) };
	}

	private static IARoleBasedUser signIn(com.inquira.infra.security.IAuthenticator authenticator, FieldValue... fields) throws Exception {
		return (IARoleBasedUser) authenticator.authenticate(fields, new HashMap(), 1L);
	}

	@Test
	public void pingUsersGetDatabaseOrDefaultRolesAndInactiveIsRefused() throws Exception {
		IAuthenticator authenticator = new IAuthenticator();
		// jsmith gets his stored roles, visitor gets the R_EMPLOYEE and V_INTERNAL defaults, and
		// oldemp is refused with null.
		assertEquals(JSMITH, signIn(authenticator, sso("jsmith")).getActiveRoles());
		assertEquals(roles("R_EMPLOYEE", "V_INTERNAL"), signIn(authenticator, sso("visitor")).getActiveRoles());
		assertNull(signIn(authenticator, sso("oldemp")));
	}

	@Test
	public void referenceInPasswordIsPickedUpFromPing() throws Exception {
		// The only field is a PASSWORD holding a fresh REF from Ping. The roles and the expected
		// e-mail come back without any sso_* fields being sent.
		IARoleBasedUser user = signIn(new IAuthenticator(), new FieldValue("PASSWORD", PingUserTest.signInOnPing("jsmith")));
		assertEquals(JSMITH, user.getActiveRoles());
		assertEquals("john.smith@company.example", user.getEmailAddress());
	}

	@Test
	public void clientLibraryUserSignsInWithItsPassword() throws Exception {
		IAuthenticator authenticator = new IAuthenticator();
		// The password clientlib-secret is the decoded value that ApplicationPropertiesTest
		// expects for client.library.password.
		assertEquals(roles("R_CLIENT_LIBRARY", "R_ADMIN", "V_COMPANY", "V_INTERNAL"),
				signIn(authenticator, clientLibrary("clientlib-secret")).getActiveRoles());
		assertNull(signIn(authenticator, clientLibrary("wrong")));
	}

	@Test
	public void updateIsRequiredForPingUsersOnly() throws Exception {
		IUpdatableAuthenticator authenticator = new IUpdatableAuthenticator();
		// A client-library user needs no update, while a Ping user does.
		assertFalse(authenticator.isUpdateRequired(signIn(authenticator, clientLibrary("clientlib-secret")), false));
		assertTrue(authenticator.isUpdateRequired(signIn(authenticator, sso("jsmith")), false));
	}
}
