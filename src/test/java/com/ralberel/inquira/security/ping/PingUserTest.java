package com.ralberel.inquira.security.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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
		// Not following the redirect keeps the 302 and its Location readable. TargetResource is a
		// fixed URL whose prefix is stripped below, leaving only the REF value.
		HttpURLConnection form = (HttpURLConnection) new URL("https://localhost:9031/idp/startSSO.ping?TargetResource=http://localhost/back").openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("username=" + username).getBytes("UTF-8"));
		}
		assertEquals(302, form.getResponseCode());
		return form.getHeaderField("Location").replace("http://localhost/back?REF=", "");
	}

	/**
	 * Passes when pickup throws any Exception. The AssertionError from fail is an Error, not an
	 * Exception, so the catch does not swallow it.
	 */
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
		expected.put("sc.email", "John.Smith@Company.example");
		expected.put("sc.firstname", "John");
		expected.put("sc.lastname", "Smith");
		expected.put("sc.employeeid", "E1001");
		assertEquals(expected, PingUser.pickUpAttributesFromIdAdapter(ref));
		// A REF can be picked up only once; the second try is refused.
		assertPickupRefused(ref);
		// The nobadge user signs in but lacks an expected attribute, so the pickup is refused.
		assertPickupRefused(signInOnPing("nobadge"));
	}

	@Test
	public void pickupWithClientCertificateAndBasicAuth() throws Exception {
		// Turns on client-certificate and basic authentication for the pickup call.
		PingUser.CERTIFICATE_AUTHENTICATION = true;
		PingUser.REFID_USE_BASIC_HTTP_AUTH = true;
		try {
			assertEquals("visitor", PingUser.pickUpAttributesFromIdAdapter(signInOnPing("visitor")).get("sc.subject"));
		} finally {
			PingUser.CERTIFICATE_AUTHENTICATION = false;
			PingUser.REFID_USE_BASIC_HTTP_AUTH = false;
		}
	}

	@Test(expected = CertificateException.class)
	public void trustManagerWithoutPinnedCertificateRefusesAnUntrustedServer() throws Exception {
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ "MIIBSTCB8KADAgECAgkAwHRW9qmQEYYwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAxMN"
				+ "b3RoZXIuZXhhbXBsZTAgFw0yNjEyMTcxOTE0NTFaGA8yMTI2MTEyMzE5MTQ1MVow"
				+ "GDEWMBQGA1UEAxMNb3RoZXIuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEH"
				+ "A0IABBMZYWNmDHKyRtXpWSuzO+qnUQdG3YSGD5T2nMsL7Tqbtm+e4Wv+EUNdIM6c"
				+ "oYs2B5+njx4zefUWlMtaHgWOtAujITAfMB0GA1UdDgQWBBQHMC0OO+nF9Ha8P9U0"
				+ "pzBiK2bcoDAKBggqhkjOPQQDAgNIADBFAiBDs2r38L82QkjoahJJRqXZWTnpB2qA"
				+ "FUcyY2BDMPx83wIhAIY0cnK5Pv8ZSRT5z3NafDoxkvgDAjGl36Z1FnA76fLO\n"
				+ "-----END CERTIFICATE-----\n";
		X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
		// A fresh SimpleTrustManager with no pinned certificate must reject this self-signed
		// certificate with CertificateException.
		new SimpleTrustManager().checkServerTrusted(new X509Certificate[] { selfSigned }, "ECDHE_ECDSA");
	}
}
