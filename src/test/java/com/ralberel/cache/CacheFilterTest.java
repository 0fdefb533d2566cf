/*
 * Checks with Mockito mocks that CacheFilter passes the same request and response objects on to
 * the next element of the chain.
 */
package com.ralberel.cache;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

public class CacheFilterTest {

	@Test
	public void passesRequestAndResponseDownTheChain() throws Exception {
		ServletRequest request = mock(ServletRequest.class);
		ServletResponse response = mock(ServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		new CacheFilter().doFilter(request, response, chain);
		verify(chain).doFilter(request, response);
	}
}
