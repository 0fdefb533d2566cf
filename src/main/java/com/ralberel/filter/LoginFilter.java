/*
 * Guards a session-based login flow by counting requests from users who are not logged in, in the
 * session attribute qty.redirects. doFilter first runs wasRedirectedToPingFailPage, which raises
 * the counter and sends the user to loginError.jsp once a limit is passed. It then sends the first
 * qualifying infocenter GET of a session to the Ping URL and passes everything else down the
 * chain. The counting method is public and static, so other filters use the same counter and
 * limits.
 */
package com.ralberel.filter;

import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginFilter implements Filter {
	public static final String SESSION_REDIRECT_QTY_CTRL = "qty.redirects";
	private static final Log LOG = LogFactory.getLog(LoginFilter.class);
	private static final int DEFAULT_IC_REDIRECTS = 0;
	private static final int DEFAULT_IM_REDIRECTS = 2;
	private static final int HOW_MANY_TRIES_TO_LOGIN = 1;

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// This must run first: it raises the counter on each request from a user who is not logged
		// in. When it has already redirected to the error page, the response has been sent, so
		// nothing else may be written.
		if (wasRedirectedToPingFailPage(httpRequest, httpResponse)) {
			return;
		}
		boolean isGetRequest = httpRequest.getMethod().equalsIgnoreCase(
				"GET");
		boolean isForInfocenter = httpRequest.getContextPath().contains(
				"infocenter");
		boolean isHttpProtocol = httpRequest.getProtocol().contains(
				"HTTP/");
		// A request with no query string never takes the Ping path. The mail and xmlfeed checks
		// are plain substring matches on the raw query string, so a value that contains either
		// word also skips it.
		boolean hasNoQueryParamters = httpRequest.getQueryString() == null;
		boolean hasMailParameter = false;
		boolean hasXmlfeedParameter = false;
		if (!hasNoQueryParamters) {
			LOG.debug("user params: " + httpRequest.getQueryString());
			hasMailParameter = httpRequest.getQueryString().contains("mail");
			hasXmlfeedParameter = httpRequest.getQueryString().contains(
					"xmlfeed");
		}

		if (isGetRequest && isHttpProtocol && isForInfocenter
				&& !hasNoQueryParamters && !hasMailParameter
				&& !hasXmlfeedParameter) {
			handleInfocenterLogin(chain, httpRequest, httpResponse);
		} else {
			chain.doFilter(httpRequest, httpResponse);
		}
	}

	private void handleInfocenterLogin(FilterChain chain,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws IOException, ServletException {
		// The counter is 0 only on the first counted request of a session, because doFilter
		// creates it at 0 and raises it on each later one. A session with no counter passes
		// through.
		if (null != httpRequest.getSession().getAttribute(
				SESSION_REDIRECT_QTY_CTRL)
				&& ((Integer) httpRequest.getSession().getAttribute(
						SESSION_REDIRECT_QTY_CTRL)) == 0) {
			LOG.info("User not authorized yet. Go to ping.");
			// The query string is carried to Ping with '&' turned into ';' and '=' into ':', e.g.
			// id=5&lang=en becomes id:5;lang:en.
			String queryParams = httpRequest.getQueryString()
					.replaceAll("&", ";").replaceAll("=", ":");
			httpResponse.sendRedirect(AuthenticationProperties.get()
					.getProperty("filter.ping.url")
					+ AuthenticationProperties.get().getProperty(
							"filter.ping.icurl") + "?" + queryParams);
		} else {
			chain.doFilter(httpRequest, httpResponse);
		}
	}

	/*
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * Either sc.subject or user being set counts as logged in, and such users leave the counter
	 * untouched.
	 */
	private static boolean isUserLogged(HttpSession session) {
		String subject = (String) session.getAttribute("sc.subject");
		Object user = session.getAttribute("user");
		return null != subject || null != user;
	}

	public static boolean wasRedirectedToPingFailPage(HttpServletRequest req,
			HttpServletResponse resp) {
		boolean isLoginLimitReached = false;
		int attempts = 0;
		HttpSession session = req.getSession();
		if (isUserLogged(session)) {
			return isLoginLimitReached;
		}
		// The first call in a session stores 0, and each later call stores one more, so successive
		// requests see 0, 1, 2, 3.
		if (null == session.getAttribute(SESSION_REDIRECT_QTY_CTRL)) {
			attempts = 0;
			session.setAttribute(SESSION_REDIRECT_QTY_CTRL, attempts);
		} else {
			attempts = (Integer) session
					.getAttribute(SESSION_REDIRECT_QTY_CTRL);
			attempts++;
			session.setAttribute(SESSION_REDIRECT_QTY_CTRL, attempts);
		}
		LOG.debug("Redirecting user to login page: Attempts " + attempts);
		// With a limit of 1, an infocenter context fails on the third request (counter 2). Other
		// contexts use 2 and fail on the fourth (counter 3).
		if (req.getContextPath().contains("infocenter")) {
			isLoginLimitReached = (attempts > HOW_MANY_TRIES_TO_LOGIN);
		} else {
			isLoginLimitReached = attempts > DEFAULT_IM_REDIRECTS;
		}
		if (isLoginLimitReached) {
			String context = req.getContextPath();
			String url = context + "/loginError.jsp";
			// If sendRedirect throws, the error is only logged and true is still returned, so
			// callers stop either way.
			resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			resp.setHeader("Location", url);

			try {
				resp.sendRedirect(url);
				LOG.info("Redirecting user to login fail page.");
			} catch (IOException e) {
				LOG.error("Error on redirecting to login fail page!");
			}
		}
		return isLoginLimitReached;
	}

}
