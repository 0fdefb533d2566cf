package com.ralberel.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ralberel.inquira.security.ping.PingUserTest;

import java.io.ByteArrayInputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import standin.PingFederate;

public class PingFilterTest {
	/**
	 * Returned as getRequestURL for every request; the return visit is expected to redirect back
	 * to exactly this URL.
	 */
	private static final String URL = "http://localhost:8080/InfoManager/InfoManager.woa/x";

	@BeforeClass
	public static void ping() throws Exception {
		PingFederate.start();
	}

	/**
	 * The query is what getQueryString gives, and ref is what getParameter("REF") gives. The form
	 * must not be null, because its bytes are taken at once. Each read() on the servlet stream
	 * yields the next byte, and -1 once the body is used up.
	 */
	private static HttpServletRequest request(HttpSession session, String query, String ref, String form) throws Exception {
		HttpServletRequest request = LoginFilterTest.get(session, "/InfoManager", query);
		when(request.getRequestURL()).thenReturn(new StringBuffer(URL));
		when(request.getParameter("REF")).thenReturn(ref);
		final ByteArrayInputStream body = new ByteArrayInputStream(form.getBytes("UTF-8"));
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			@Override
			public int read() {
				return body.read();
			}
		});
		return request;
	}

	@Test
	public void signsInThroughPingAndHandsTheUserOnAsHeaders() throws Exception {
		PingFilter filter = new PingFilter();
		HttpSession session = LoginFilterTest.session();
		FilterChain chain = mock(FilterChain.class);

		HttpServletResponse toPing = mock(HttpServletResponse.class);
		// With no subject in the session yet, the filter redirects to Ping with TargetResource set
		// to the application's home page, not to the requested URL.
		filter.doFilter(request(session, null, null, ""), toPing, chain);
		verify(toPing).sendRedirect("https://localhost:9031/idp/startSSO.ping?PartnerSpId=Security.SP"
				+ "&TargetResource=http://localhost:8080/InfoManager/InfoManager.woa/home");

		String ref = PingUserTest.signInOnPing("jsmith");
		HttpServletResponse back = mock(HttpServletResponse.class);
		filter.doFilter(request(session, "REF=" + ref, ref, ""), back, chain);
		verify(back).sendRedirect(URL);
		// Neither the first visit nor the return visit reached the chain.
		verify(chain, never()).doFilter(any(), any());

		// The session now holds the subject, so this plain call passes.
		filter.doFilter(request(session, null, null, ""), mock(HttpServletResponse.class), chain);
		ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
		verify(chain).doFilter(passed.capture(), any());
		PingServletRequestWrapper wrapper = (PingServletRequestWrapper) passed.getValue();
		assertEquals("jsmith", wrapper.getHeader("sso_username"));
		assertEquals("john.smith@company.example", wrapper.getHeader("sso_email"));
		// The session attribute sc.subject is what marks the user as signed in on later calls.
		assertEquals("jsmith", session.getAttribute("sc.subject"));
	}

	@Test
	public void systemRepositoryPassesUntouched() throws Exception {
		// A query of repository=SYSTEM bypasses sign-in, and the original objects reach the chain
		// unwrapped.
		HttpServletRequest request = request(LoginFilterTest.session(), "repository=SYSTEM", null, "");
		HttpServletResponse response = mock(HttpServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		new PingFilter().doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
	}

	@Test
	public void signedInFormBodyIsReadDecoded() throws Exception {
		HttpSession session = LoginFilterTest.session();
		session.setAttribute("sc.subject", "jsmith");
		FilterChain chain = mock(FilterChain.class);
		// With a subject already in the session the request passes on. The wrapper reads and
		// URL-decodes the body q=a+b%21&r=1, turning '+' into a space and %21 into '!', which
		// gives q="a b!" and r="1".
		new PingFilter().doFilter(request(session, null, null, "q=a+b%21&r=1"), mock(HttpServletResponse.class), chain);
		ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
		verify(chain).doFilter(passed.capture(), any());
		assertEquals("a b!", passed.getValue().getParameter("q"));
		assertEquals("1", passed.getValue().getParameter("r"));
	}
}
