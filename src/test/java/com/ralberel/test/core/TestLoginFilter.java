/*
 * Checks LoginFilter.wasRedirectedToPingFailPage against mocked servlet objects. Each test stubs
 * the request to return a mocked session and a context path, sets the session's "qty.redirects"
 * counter, and asserts the boolean result. A counter of 2 is expected to give true; a counter of 1
 * gives false, also when a subject is stored in the session.
 */
package com.ralberel.test.core;

import com.ralberel.filter.LoginFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Assert;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Tests the redirect loop detection of LoginFilter.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(LoginFilter.class)
public class TestLoginFilter {

	@Mock
	private HttpServletRequest hreq;
	
	@Mock
	private HttpServletResponse hres;
	
	@Mock
	private HttpSession sess;

	/**
	 * Mockito tries to inject the mocks above into this instance, but the tests pass the request
	 * and response to the method directly.
	 */
	@InjectMocks
	private LoginFilter filter = new LoginFilter();
	
	@org.junit.Test
	public void testRedirectThePageWhenLoopHappens(){
		PowerMockito.when(hreq.getSession()).thenReturn(sess);
		PowerMockito.when(hreq.getContextPath()).thenReturn("/InfoManager");
		// This is the only stub that differs from the next test, so the expected result turns on 2
		// versus 1.
		PowerMockito.when(sess.getAttribute("qty.redirects")).thenReturn(new Integer(2));
		// hres is never stubbed, so any redirect the filter sends goes to a mock and is not
		// checked.
		boolean wasRedirectedToPingFailPage = filter.wasRedirectedToPingFailPage(hreq, hres);
		Assert.assertEquals(true, wasRedirectedToPingFailPage);
	}
	
	@org.junit.Test
	public void testNORedirectThePageWhenLoopHappens(){
		PowerMockito.when(hreq.getSession()).thenReturn(sess);
		PowerMockito.when(hreq.getContextPath()).thenReturn("/InfoManager");
		PowerMockito.when(sess.getAttribute("qty.redirects")).thenReturn(new Integer(1));
		boolean wasRedirectedToPingFailPage = filter.wasRedirectedToPingFailPage(hreq, hres);
		Assert.assertEquals(false, wasRedirectedToPingFailPage);
	}
	
	@org.junit.Test
	public void testNORedirectTWhenUserIsLogged(){
		PowerMockito.when(hreq.getSession()).thenReturn(sess);
		PowerMockito.when(hreq.getContextPath()).thenReturn("/InfoManager");
		PowerMockito.when(sess.getAttribute("qty.redirects")).thenReturn(new Integer(1));
		// Repeats the counter-of-1 case with a value stored under "sc.subject".
		PowerMockito.when(sess.getAttribute("sc.subject")).thenReturn("username");
		boolean wasRedirectedToPingFailPage = filter.wasRedirectedToPingFailPage(hreq, hres);
		Assert.assertEquals(false, wasRedirectedToPingFailPage);
	}
}
