package com.ralberel.inquira.security.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.PingFederate;

public class PingUserTest {

	@BeforeClass
	public static void ping() throws Exception {
		PingFederate.start();
	}

	/** Signs in on the Ping stand-in's form and gives back the REF it sends the browser back with. */
	public static String signInOnPing(String username) throws Exception {
		HttpURLConnection form = (HttpURLConnection) new URL("https://localhost:9031/idp/startSSO.ping?TargetResource=http://localhost/back").openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("username=" + username).getBytes("UTF-8"));
		}
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location").replace("http://localhost/back?REF=", "");
	}

	private static void assertPickupRefused(String ref) {
		try {
			PingUser.pickUpAttributesFromIdAdapter(ref);
			fail("pickup of " + ref + " was not refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void pickupGivesTheUserOnceAndRefusesMissingAttributes() throws Exception {
		String ref = signInOnPing("jsmith");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("sc.subject", "JSmith");
		expected.put("sc.eail", "John.Smith@Company.example");
		expected.put("sc.firstname", "John");
		expected.put("sc.lastname", "Smith");
		expected.put("sc.employeeid", "E1001");
		assertEquals(expected, PingUser.pickUpAttributesFromIdAdapter(ref));
		assertPickupRefused(ref);
		assertPickupRefused(signInOnPing("nobadge"));
	}

	@Test
	public void pickupWithClientCertificateAndBasicAuth() throws Exception {
		PingUser.CERTIFICATE_AUTHENTICATION = true;
		PingUser.REFID_USE_BASIC_HTTP_AUTH = true;
		try {
			assertEquals("visitor", PingUser.pickUpAttributesFromIdAdapter(signInOnPing("visitor")).get("sc.subject"));
		} finally {
			PingUser.CERTIFICATE_AUTHENTICATION = false;
			PingUser.REFID_USE_BASIC_HTTP_AUTH = false;
		}
	}
}
