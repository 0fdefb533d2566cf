/*
 * Adds HttpOnly, and also Secure once any secure request has been seen, to cookies written through
 * the response. doFilter wraps each response so that headers named set-cookie, or named in the
 * namesOfCookies init parameter, pass through setCookie. Cookies added as objects get the flags
 * directly. Every response also gets X-XSS-Protection: 0. The Secure decision rests on one
 * instance field that all requests through this filter instance share.
 */
package com.ralberel.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet filter adds the HttpOnly flag, and the Secure flag once a
 * secure request has been seen, to cookie headers and to cookies added
 * through the response.
 */
public class SecureCookieFilter implements Filter {
	private static final Log LOG = LogFactory
			.getLog(SecureCookieFilter.class);
	private static final String SET_COOKIE_TAG = "set-cookie";
	private static final String SECURE_COOKIE_ATTRIBUTE = "secure";
	private static final String HTTP_ONLY_COOKIE_ATTRIBUTE = "HttpOnly";
	private static final String SEPARATOR_COOKIE_ATTRIBUTE = "; ";
	private static final String NAMES_COOKIES_PARAMETER_VALUES = "namesOfCookies";
	private static final String JSESSIONID = "JSESSIONID";
	private static final String DOMAIN_PATH = "/InfoManager";
	private static final String ROOT_PATH = "/";
	/**
	 * Set true by the first secure request and never reset, so from then on responses to plain
	 * requests also get Secure.
	 */
	boolean isCheckSecureFlag;
	private Map namesCookies;
	private FilterConfig filterConfig;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.isCheckSecureFlag = false;
		// namesOfCookies must be configured, because its value is split without a null check.
		this.namesCookies = getNamesOfCookies();
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
        if( httpRequest.isSecure())
        {
        	isCheckSecureFlag = true;
        }
		HttpServletResponse wrappedResponse = new HttpServletResponseWrapper(
				httpResponse) {

			@Override
			public void setHeader(String name, String value) {
				super.setHeader(name, setCookie(name, value));
			}

			@Override
			public void addHeader(String name, String value) {
				super.addHeader(name, setCookie(name, value));
			}

			@Override
			public void addCookie(Cookie cookie) {
				cookie.setHttpOnly(true);
				if (isCheckSecureFlag) {
					cookie.setSecure(true);
				}
				super.addCookie(cookie);
			}
		};
		// Added through the wrapper before the chain runs, so it also passes through setCookie,
		// which leaves it unchanged.
		wrappedResponse.addHeader("X-XSS-Protection", "0");
	
		chain.doFilter(request, wrappedResponse);
	}

	private String setCookie(String nameHeader, String valueHeader) {
		// The lookup is by value and case-sensitive. The set-cookie check below also runs, but
		// finding HttpOnly already present keeps it from adding a second copy.
		if (namesCookies.containsValue(nameHeader)) {
			// The pattern finds HttpOnly as a whole word anywhere, ignoring case. For example,
			// "id=1; Path=/" becomes "id=1; Path=/; HttpOnly", with "; secure" added too when the
			// flag is on.
			if (!valueHeader.matches("^(.*?(\\b(?i)HttpOnly\\b)[^$]*)$")) {
				valueHeader = valueHeader + SEPARATOR_COOKIE_ATTRIBUTE
						+ HTTP_ONLY_COOKIE_ATTRIBUTE;
			}
			if (isCheckSecureFlag) {
				if (!valueHeader.matches("^(.*?(\\b(?i)secure\\b)[^$]*)$")) {
					valueHeader = valueHeader + SEPARATOR_COOKIE_ATTRIBUTE
							+ SECURE_COOKIE_ATTRIBUTE;
				}
			}
		}
		if (SET_COOKIE_TAG.equalsIgnoreCase(nameHeader)) {
			if (!valueHeader.matches("^(.*?(\\b(?i)HttpOnly\\b)[^$]*)$")) {
				valueHeader = valueHeader + SEPARATOR_COOKIE_ATTRIBUTE
						+ HTTP_ONLY_COOKIE_ATTRIBUTE;
			}
			if (isCheckSecureFlag) {
				if (!valueHeader.matches("^(.*?(\\b(?i)secure\\b)[^$]*)$")) {
					valueHeader = valueHeader + SEPARATOR_COOKIE_ATTRIBUTE
							+ SECURE_COOKIE_ATTRIBUTE;
				}
			}

		}
		return valueHeader;
	}

	private Map getNamesOfCookies() {
		int i = 0;
		Map namesCookies = new HashMap();
		String names = filterConfig
				.getInitParameter(NAMES_COOKIES_PARAMETER_VALUES);
		String[] arrayNames = names.split(",");
		for (String name : arrayNames) {
			// The keys are only running indexes; just the values are used, through containsValue.
			namesCookies.put(i, name);
			i++;
		}
		return namesCookies;
	}

}
