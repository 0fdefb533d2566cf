package com.ralberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import standin.Host;

public class HostTest {

	/**
	 * Opens a connection that does not follow redirects, so the test can read each Location header
	 * itself. A non-null form is written as the request body, which makes HttpURLConnection send a
	 * POST instead of a GET.
	 */
	private static HttpURLConnection visit(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		return connection;
	}

	@Test
	public void browserSignsInThroughPingAndComesBackSignedIn() throws Exception {
		CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookies);
		Host.main(new String[0]);
		String home = "http://localhost:8080/InfoManager/InfoManager.woa/home";

		// Home first redirects to the Ping sign-in page. Posting the username there answers with a
		// redirect that carries the REF, and visiting that URL sends the browser back to home.
		String signIn = visit(home, null).getHeaderField("Location");
		assertEquals(200, visit(signIn, null).getResponseCode());
		String back = visit(signIn, "username=jsmith").getHeaderField("Location");
		assertEquals(home, visit(back, null).getHeaderField("Location"));

		// The session cookie stored by the earlier visits now makes home answer 200 with the
		// user's details.
		HttpURLConnection page = visit(home, null);
		assertEquals(200, page.getResponseCode());
		String text = IOUtils.toString(page.getInputStream(), "UTF-8");
		assertTrue(text, text.startsWith("Signed in: jsmith:COMPANY:John Smith:1:"));
		assertTrue(text, text.contains("G_SUPPORT") && text.contains("R_AUTHOR") && text.contains("V_PARTNER"));
		HttpCookie standIn = null;
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			// Keeps the last stored cookie named IMSTANDIN.
			standIn = cookie.getName().equals("IMSTANDIN") ? cookie : standIn;
		}
		assertTrue(standIn.isHttpOnly());
	}
}
