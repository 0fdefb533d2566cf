/*
 * Tests LoginFilter with Mockito requests that share one map-backed session, so anything the
 * filter stores between calls persists as it would in a container. The first test makes three
 * visits to the same URL and expects a redirect to Ping, then a pass-through, then the error page.
 * The second test shows a mail query going straight through. Both helpers are package-visible and
 * are reused by PingFilterTest.
 */
package com.ralberel.filter;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class LoginFilterTest {

	/** A session that keeps its attributes. */
	static HttpSession session() {
		// Attributes live in this map and every stubbed call answers from it. A setAttribute
		// followed by getAttribute returns the stored value, and a name never set gives null.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
		return session;
	}

	/**
	 * Builds a GET over HTTP/1.1 with the given context path and raw query string. Every other
	 * method answers Mockito's defaults.
	 */
	static HttpServletRequest get(HttpSession session, String context, String query) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(session);
		when(request.getContextPath()).thenReturn(context);
		when(request.getMethod()).thenReturn("GET");
		when(request.getProtocol()).thenReturn("HTTP/1.1");
		when(request.getQueryString()).thenReturn(query);
		return request;
	}

	@Test
	public void infocenterVisitsGoToPingThenPassThenToTheErrorPage() throws Exception {
		LoginFilter filter = new LoginFilter();
		HttpSession session = session();
		FilterChain chain = mock(FilterChain.class);

		HttpServletResponse first = mock(HttpServletResponse.class);
		filter.doFilter(get(session, "/infocenter", "a=1&b=2"), first, chain);
		// In TargetResource the query a=1&b=2 appears as a:1;b:2, after the host URL built from
		// localhost:8080 and the context path.
		verify(first).sendRedirect("https://localhost:9031/idp/startSSO.ping?PartnerSpId=Security.SP"
				+ "&TargetResource=http://localhost:8080/infocenter/index?a:1;b:2");
		// The first visit is stopped: nothing reaches the chain.
		verify(chain, never()).doFilter(any(), any());

		HttpServletRequest second = get(session, "/infocenter", "a=1&b=2");
		// Same session and same query: this second visit is let through to the chain.
		filter.doFilter(second, mock(HttpServletResponse.class), chain);
		verify(chain).doFilter(any(), any());

		HttpServletResponse third = mock(HttpServletResponse.class);
		filter.doFilter(get(session, "/infocenter", "a=1&b=2"), third, chain);
		// A third visit in the same session gets the context-relative error page instead.
		verify(third).sendRedirect("/infocenter/loginError.jsp");
	}

	@Test
	public void mailQueryPassesOnTheFirstVisit() throws Exception {
		FilterChain chain = mock(FilterChain.class);
		// With a fresh session, a query naming mail passes on the very first visit, and the
		// original request and response objects reach the chain.
		HttpServletRequest request = get(session(), "/infocenter", "mail=x");
		HttpServletResponse response = mock(HttpServletResponse.class);
		new LoginFilter().doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
		verify(response, never()).sendRedirect(anyString());
	}
}
