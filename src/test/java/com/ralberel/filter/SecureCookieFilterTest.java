/*
 * Checks how SecureCookieFilter rewrites cookie headers set through it. Headers named Set-Cookie,
 * or listed in the namesOfCookies init parameter, gain HttpOnly, and on a secure request they also
 * gain secure. Cookie objects get the matching flags. One configured filter serves a plain request
 * and then a secure one, each through a chain that sets the same four cookies.
 */
package com.ralberel.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class SecureCookieFilterTest {

	/**
	 * The lambda chain plays the application, writing through whatever response the filter hands
	 * it. The checks on the mock therefore see what the filter passed on.
	 */
	private void send(SecureCookieFilter filter, boolean secure, HttpServletResponse response) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.isSecure()).thenReturn(secure);
		filter.doFilter(request, response, (req, res) -> {
			HttpServletResponse r = (HttpServletResponse) res;
			r.setHeader("Set-Cookie", "a=1");
			r.addHeader("X-Cookie", "b=2");
			r.addHeader("Set-Cookie", "c=3; httponly");
			r.addCookie(new Cookie("d", "4"));
		});
	}

	private static String cookieFlags(HttpServletResponse response) {
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response).addCookie(cookie.capture());
		// Gives the HttpOnly and secure flags of the single added Cookie as "true false"-style
		// text.
		return cookie.getValue().isHttpOnly() + " " + cookie.getValue().getSecure();
	}

	@Test
	public void cookieHeadersGetHttpOnlyThenSecure() throws Exception {
		FilterConfig config = mock(FilterConfig.class);
		// Y-Cookie is configured but never sent, so X-Cookie alone exercises the configured-name
		// path.
		when(config.getInitParameter("namesOfCookies")).thenReturn("X-Cookie,Y-Cookie");
		SecureCookieFilter filter = new SecureCookieFilter();
		filter.init(config);

		HttpServletResponse plain = mock(HttpServletResponse.class);
		send(filter, false, plain);
		// The response also gets X-XSS-Protection: 0.
		verify(plain).addHeader("X-XSS-Protection", "0");
		verify(plain).setHeader("Set-Cookie", "a=1; HttpOnly");
		verify(plain).addHeader("X-Cookie", "b=2; HttpOnly");
		// A value that already holds the lowercase httponly is not flagged a second time.
		verify(plain).addHeader("Set-Cookie", "c=3; httponly");
		// On a plain request the Cookie object comes out HttpOnly but not secure.
		assertEquals("true false", cookieFlags(plain));

		HttpServletResponse secure = mock(HttpServletResponse.class);
		send(filter, true, secure);
		// On a secure request, secure is appended after HttpOnly.
		verify(secure).setHeader("Set-Cookie", "a=1; HttpOnly; secure");
		verify(secure).addHeader("X-Cookie", "b=2; HttpOnly; secure");
		verify(secure).addHeader("Set-Cookie", "c=3; httponly; secure");
		assertEquals("true true", cookieFlags(secure));
	}
}
