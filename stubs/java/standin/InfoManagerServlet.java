/*
 * Stand-in for the InfoManager application's part in sign-in: creates the authenticator named by
 * the init-param "authenticator", hands it the request parameters, the sso_* headers and a REF
 * (as PASSWORD), keeps the user in the session attribute "user" and shows it. A session that
 * holds a user is signed in already.
 */
package standin;

import com.inquira.infra.IRoleBasedUser;
import com.inquira.infra.IUser;
import com.inquira.infra.security.FieldValue;
import com.inquira.infra.security.IAuthenticator;
import com.inquira.infra.security.IUpdatableUserAuthenticator;
import com.inquira.infra.security.InquiraAuthenticationException;
import com.inquira.infra.security.UserAttribute;
import com.ralberel.inquira.security.IARoleBasedUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InfoManagerServlet extends HttpServlet {
	private static final String[] SSO_HEADERS = { "sso_username", "sso_email", "sso_first", "sso_last", "sso_badge" };
	private static final long AUTHENTICATION_SERVICE_ID = 1L;
	private IAuthenticator authenticator;

	@Override
	public void init() throws ServletException {
		try {
			authenticator = (IAuthenticator) Class.forName(getInitParameter("authenticator")).newInstance();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static FieldValue[] fields(HttpServletRequest request) {
		List<FieldValue> fields = new ArrayList<FieldValue>();
		for (Object name : Collections.list(request.getParameterNames())) {
			fields.add(new FieldValue((String) name, request.getParameter((String) name)));
		}
		for (String name : SSO_HEADERS) {
			if (request.getHeader(name) != null) {
				fields.add(new FieldValue(name, request.getHeader(name)));
			}
		}
		if (request.getParameter("REF") != null) {
			fields.add(new FieldValue("PASSWORD", request.getParameter("REF")));
		}
		return fields.toArray(new FieldValue[0]);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		IUser user = (IUser) request.getSession().getAttribute("user");
		try {
			if (user == null) {
				user = authenticator.authenticate(fields(request), new HashMap(), AUTHENTICATION_SERVICE_ID);
			}
		} catch (InquiraAuthenticationException e) {
			throw new ServletException(e);
		}
		if (user == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not signed in");
			return;
		}
		request.getSession().setAttribute("user", user);
		response.setHeader("Set-Cookie", "IMSTANDIN=" + request.getSession().getId() + "; Path=" + request.getContextPath());
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		IARoleBasedUser roleBasedUser = (IARoleBasedUser) user;
		out.println("Signed in: " + user);
		out.println("Name: " + roleBasedUser.getAttribute(UserAttribute.FIRST_NAME) + " " + roleBasedUser.getAttribute(UserAttribute.LAST_NAME));
		out.println("Email: " + roleBasedUser.getEmailAddress());
		if (authenticator instanceof IUpdatableUserAuthenticator) {
			IUpdatableUserAuthenticator updatable = (IUpdatableUserAuthenticator) authenticator;
			out.println("Update required: " + updatable.isUpdateRequired((IRoleBasedUser) user, false));
			out.println("Enforce password lifecycle: " + updatable.enforcePasswordLifecycle());
		}
	}
}
