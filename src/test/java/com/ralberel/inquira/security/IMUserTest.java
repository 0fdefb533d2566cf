package com.ralberel.inquira.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.inquira.infra.security.FieldValue;
import com.inquira.infra.security.UserAttribute;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.OracleDatabase;

public class IMUserTest {

	@BeforeClass
	public static void database() throws Exception {
		OracleDatabase.start();
	}

	private static IARoleBasedUser signIn(String login, String password) {
		AuthFields fields = new AuthFields(new FieldValue[] { new FieldValue("USER_ID", login), new FieldValue("PASSWORD", password) });
		return new IMUser(fields, "COMPANY", new RoleMap(new HashMap()), 1L).asRoleBasedUser();
	}

	@Test
	public void databaseUserSignsInWithGroupViewsAndRoles() {
		// The role set mixes jsmith's group, views and roles. First name, last name and e-mail are
		// also expected to come back.
		IARoleBasedUser user = signIn("jsmith", "jsmith-pw");
		assertEquals(IAuthenticatorTest.roles("G_SUPPORT", "V_COMPANY", "V_PARTNER", "R_AUTHOR", "R_REVIEWER"), user.getActiveRoles());
		assertEquals("John", user.getAttribute(UserAttribute.FIRST_NAME));
		assertEquals("Smith", user.getAttribute(UserAttribute.LAST_NAME));
		assertEquals("john.smith@company.example", user.getEmailAddress());
	}

	@Test
	public void userWithNoGroupSignsIn() {
		// A user without a group still gets view and role entries.
		assertEquals(IAuthenticatorTest.roles("V_COMPANY", "R_AUTHOR"), signIn("mbrown", "mbrown-pw").getActiveRoles());
	}

	@Test
	public void wrongPasswordInactiveAndUnknownAreRefused() {
		// A wrong password, an inactive user and an unknown login all give null.
		assertNull(signIn("jsmith", "wrong"));
		assertNull(signIn("oldemp", "oldemp-pw"));
		assertNull(signIn("nobody", "x"));
	}

	@Test
	public void existsAgainForAnotherLoginKeepsOnlyItsRoles() {
		// The fields are empty, so the login is set directly before each exists() call.
		IMUser user = new IMUser(new AuthFields(new FieldValue[0]), "COMPANY", new RoleMap(new HashMap()), 1L);
		user.setLogin("jsmith");
		user.exists();
		user.setLogin("mbrown");
		user.exists();
		// After the second exists() the set holds only mbrown's entries, with nothing left over
		// from jsmith.
		assertEquals(IAuthenticatorTest.roles("V_COMPANY", "R_AUTHOR"), user.m_rolesAndViews);
	}
}
