/*
 * Resolves the identity of callers to InfoManager.woa URLs, except SYSTEM repository requests,
 * through a Ping exchange. It forwards the request wrapped so the identity shows up as sso_
 * headers. Identity lives in the session attributes sc.subject, sc.email, sc.firstname,
 * sc.lastname and sc.employeeid, and once sc.subject is set, later requests are wrapped straight
 * from the session. Otherwise the user goes through three requests: one without REF saves the URL
 * and redirects to Ping, one carrying REF stores it and returns to the saved URL, and one trades
 * the stored REF for attributes. Each of these also raises LoginFilter's shared counter.
 */
package com.ralberel.filter;

import com.ralberel.inquira.security.ping.PingUser;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PingFilter implements Filter {
	private static final String SC_REDIRECT = "sc.redirect";
	private static final String ADM_REPOSITORY = "repository=SYSTEM";
	private static final String REF = "REF";
	private static final String INFO_MANAGER_WOA = "InfoManager.woa";
	private static final Log LOG = LogFactory.getLog(PingFilter.class);

	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String ref = null;
		HttpSession session = httpRequest.getSession();
		Object user = null;
		// The full URL, query included, is both the text matched below and the address saved for
		// the return redirect.
		String url = httpRequest.getRequestURL().toString();
		String queryString = httpRequest.getQueryString();
		if (!StringUtils.isEmpty(queryString))
			url += "?" + queryString;
		String email = (String) session.getAttribute("sc.email");
		String subject = (String) session.getAttribute("sc.subject");
		String firstname = (String) session.getAttribute("sc.firstname");
		String lastname = (String) session.getAttribute("sc.lastname");
		String employeeid = (String) session.getAttribute("sc.employeeid");
		if (url.contains(INFO_MANAGER_WOA)
				&& !url.contains(ADM_REPOSITORY)) {
			// A non-empty sc.subject alone counts as logged in here. Other session attributes may
			// be null and are then passed on as null.
			if (isLogged(subject)
					&& url.contains(INFO_MANAGER_WOA)) {

				LOG.debug("WOA request with no ref but user is logged in");

				PingServletRequestWrapper wrappedRequest = new PingServletRequestWrapper(
						httpRequest);
				wrappedRequest.setLogin(subject);
				wrappedRequest.setEmail(email);
				wrappedRequest.setFirst(firstname);
				wrappedRequest.setLast(lastname);
				wrappedRequest.setBadge(employeeid);

				// foward the request
				chain.doFilter(wrappedRequest, httpResponse);

			} else {

				LOG.debug("protected url for " + subject + ": " + url);
				LOG.debug("url for hreq " + httpRequest);

				// This uses the same qty.redirects counter as LoginFilter. Outside infocenter the
				// fourth counted request goes to the error page, which leaves room for exactly the
				// three requests of the Ping exchange (counter 0, 1 and 2).
				if (LoginFilter
						.wasRedirectedToPingFailPage(httpRequest, httpResponse))
					return;

				// The session copy of REF wins over the request parameter, so after the return
				// trip the stored REF is used even when the URL no longer carries it.
				ref = getReferenceObject(session, httpRequest);

				if (StringUtils.isEmpty(ref)) {
					LOG.debug("User is not logged in ");
					// The original URL is stored before leaving, so the request that comes back
					// with REF can be sent back to it.
					session.setAttribute(SC_REDIRECT, url);
					getReferenceObjectOnPingURL(httpResponse);
					return;
				}

				// A pending sc.redirect marks the request returning from Ping. REF is saved in the
				// session, the marker is cleared, and the saved URL is requested again.
				if (null != session.getAttribute(SC_REDIRECT)) {
					String redirect = (String) session
							.getAttribute(SC_REDIRECT);
					LOG.debug("REF found : " + ref + " Redirecting to : "
							+ redirect);
					session.setAttribute(REF, ref);
					session.removeAttribute(SC_REDIRECT);
					httpResponse.sendRedirect(redirect);
					return;
				}

				LOG.info("Got REF on fresh request");
				PingServletRequestWrapper wrappedRequest = new PingServletRequestWrapper(
						httpRequest);
				Map attributes = null;
				try {
					// If the lookup throws, REF is dropped from the session, so the next request
					// starts a new exchange. The local fields keep the values they had from the
					// session.
					attributes = PingUser.pickUpAttributesFromIdAdapter(ref);
					subject = (String) attributes.get("sc.subject");
					email = (String) attributes.get("sc.email");
					firstname = (String) attributes.get("sc.firstname");
					lastname = (String) attributes.get("sc.lastname");
					employeeid = (String) attributes.get("sc.employeeid");
				} catch (Exception e) {
					LOG.error("error picking up ping attributes from ref: "
							+ ref, e);
					session.removeAttribute(REF);
				}

				// Only a non-empty subject from Ping is stored. A blank email is built from the
				// employee id plus a fixed domain, and subject and email are lower-cased before
				// saving.
				if (isLogged(subject)) {
					if (StringUtils.isBlank(email)) {
						email = employeeid + "@company.example";
						LOG.info(subject
								+ " with BLANK email ID FROM PING SERVER : "
								+ email);
					}
					subject = subject.toLowerCase();
					email = email.toLowerCase();
					session.setAttribute("sc.subject", subject);
					session.setAttribute("sc.email", email);
					session.setAttribute("sc.firstname", firstname);
					session.setAttribute("sc.lastname", lastname);
					session.setAttribute("sc.employeeid", employeeid);
					LOG.debug("pickupAttributes gave us a user: " + subject
							+ " with email: " + email);
				} else {
					LOG.error("Failed to pickup attributes from ref: " + ref);
				}

				// The request is wrapped and forwarded even when no subject was found; the sso_
				// headers then carry whatever the fields hold.
				wrappedRequest.setLogin(subject);
				wrappedRequest.setEmail(email);
				wrappedRequest.setFirst(firstname);
				wrappedRequest.setLast(lastname);
				wrappedRequest.setBadge(employeeid);

				// foward the request
				chain.doFilter(wrappedRequest, httpResponse);
			}
		} else {
			// do nothing
			chain.doFilter(httpRequest, httpResponse);
		}

	}

	private boolean isLogged(String subject) {
		return StringUtils.isNotEmpty(subject);
	}

	/**
	 * Reads the REF from the session, falling back to the request parameter.
	 */
	private String getReferenceObject(HttpSession session,
			HttpServletRequest httpRequest) {
		String ref = (String) session.getAttribute(REF);
		if (StringUtils.isEmpty(ref)) {
			ref = httpRequest.getParameter(REF);
		}
		return ref;
	}

	/**
	 * Redirects to the configured Ping URL to obtain a REF.
	 */
	private void getReferenceObjectOnPingURL(HttpServletResponse httpResponse)
			throws IOException {
		// The target is filter.ping.url followed by filter.ping.imurl, with no query, whereas
		// LoginFilter appends filter.ping.icurl.
		String redirectURL = AuthenticationProperties.get().getProperty(
				"filter.ping.url")
				+ AuthenticationProperties.get().getProperty("filter.ping.imurl");
		LOG.debug("No REF. Redirecting to : " + redirectURL);
		httpResponse.sendRedirect(redirectURL);
	}

}
