/*
 * Wraps a request so that downstream code sees a Ping identity as five sso_ headers and can still
 * read the body. The constructor drains the original input stream into a byte array, which
 * getInputStream replays. A non-empty body is parsed as '&'-separated name=value pairs into a
 * ParameterMap. The parameter getters consult that map before the original request, and the header
 * getters answer the sso_ names from fields that PingFilter sets. ParameterParser keeps its cursor
 * in fields and writes decoded pairs through ParameterMap, which appends values for repeated
 * names.
 */
package com.ralberel.filter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a wrapper around the HttpServletRequest
 */
public class PingServletRequestWrapper extends HttpServletRequestWrapper {
	private static Log m_log = LogFactory
			.getLog(PingServletRequestWrapper.class);

	/**
	 * Holds the whole request body; it is never null after construction and is empty when reading
	 * failed.
	 */
	private byte[] m_abOriginalStream;
	/**
	 * Holds parameters parsed from the body. It stays null for an empty body, and
	 * getParameterValues then asks the original request only.
	 */
	private Map m_mapParameters;
	/**
	 * Used only for URL-decoding; replaced by the request's character encoding when one is set.
	 */
	private String m_strEncoding = "UTF-8";
	private String login = null;
	private String email = null;
	private String first = null;
	private String last = null;
	private String badge = null;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	/**
	 * Servlet request wrapper.
	 */
	PingServletRequestWrapper(HttpServletRequest hreq) {
		super(hreq);

		try {
			// Reading here uses up the original stream, so anything later in the chain must read
			// the saved copy through getInputStream.
			InputStream is = new BufferedInputStream(hreq.getInputStream());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] abIn = new byte[4096];
			int nLength = -1;

			while ((nLength = is.read(abIn)) != -1) {
				baos.write(abIn, 0, nLength);
			}

			m_abOriginalStream = baos.toByteArray();
			m_log.debug("Original Request: "
					+ new String(m_abOriginalStream));
		} catch (IOException ex) {
			// empty body
			m_abOriginalStream = new byte[0];
		}

		m_log.debug("m_abOriginalStream len:"
				+ m_abOriginalStream.length);
		m_log.debug("method:" + hreq.getMethod());
		m_log.debug("contentType:" + hreq.getContentType());

		// something was read
		if (m_abOriginalStream != null && m_abOriginalStream.length > 0) {
			m_mapParameters = new ParameterMap();

			String strCharEncoding = hreq.getCharacterEncoding();
			if (strCharEncoding != null && strCharEncoding.length() > 0) {
				m_strEncoding = strCharEncoding;
			}
			m_log.debug("Request will be decoded with "
					+ m_strEncoding);
			ParameterParser pp = new ParameterParser();
			// The bytes become a String in the platform default charset; m_strEncoding applies
			// only when the pieces are URL-decoded.
			pp.parse(m_mapParameters, new String(m_abOriginalStream), '&');
		}
	}

	public ServletInputStream getInputStream() {
		// Each call returns a fresh stream over the same bytes, so the body can be read more than
		// once.
		ByteArrayInputStream bais = new ByteArrayInputStream(m_abOriginalStream);
		return new WrapperServletInputStream(bais);
	}

	@Override
	public Enumeration getHeaders(String key) {
		Vector values = new Vector();

		// For the five sso_ names the result never comes from the original request. A set field
		// gives a one-element enumeration, and an unset one gives an empty enumeration.
		if (key.equals("sso_username") && login != null) {
			values.add(login);
			return values.elements();
		}
		if (key.equals("sso_email") && email != null) {
			values.add(email);
			return values.elements();
		}
		if (key.equals("sso_first") && first != null) {
			values.add(first);
			return values.elements();
		}
		if (key.equals("sso_last") && last != null) {
			values.add(last);
			return values.elements();
		}
		if (key.equals("sso_badge") && badge != null) {
			values.add(badge);
			return values.elements();
		}
		if (key.matches("sso_(username|email|first|last|badge)")) {
			return values.elements();
		}
		return ((HttpServletRequest) getRequest()).getHeaders(key);
	}

	@Override
	public String getHeader(String key) {
		// The sso_ names return the field even when it is null, so a client header of the same
		// name is never seen here.
		if (key.equals("sso_username"))
			return login;
		if (key.equals("sso_email"))
			return email;
		if (key.equals("sso_first"))
			return first;
		if (key.equals("sso_last"))
			return last;
		if (key.equals("sso_badge"))
			return badge;
		return ((HttpServletRequest) getRequest()).getHeader(key);
	}

	@Override
	public Enumeration getHeaderNames() {
		// Original names are copied first. An sso_ name is appended only when its field is
		// non-null, matching what getHeaders returns.
		Enumeration e = ((HttpServletRequest) getRequest()).getHeaderNames();
		Vector names = new Vector();
		while (e.hasMoreElements())
			names.add(e.nextElement());
		if (login != null)
			names.add("sso_username");
		if (email != null)
			names.add("sso_email");
		if (first != null)
			names.add("sso_first");
		if (last != null)
			names.add("sso_last");
		if (badge != null)
			names.add("sso_badge");
		return names.elements();
	}

	@Override
	public String getParameter(String strName) {
		// Returns the first value, "" for an empty array, and null when neither source knows the
		// name. A body parameter without '=' is stored as {null}, so it also yields null.
		String strRet = null;
		String args[] = getParameterValues(strName);
		if (args != null) {
			if (args.length > 0) {
				strRet = args[0];
			} else {
				strRet = "";
			}
		}
		return strRet;
	}

	@Override
	public String[] getParameterValues(String strName) {
		String strRet[] = null;

		// Body parameters shadow the original request, which is asked only when the map has no
		// entry for the name.
		if (m_mapParameters != null) {
			strRet = (String[]) m_mapParameters.get(strName);
		}

		if (strRet == null) {
			strRet = getRequest().getParameterValues(strName);
		}

		return strRet;
	}

	private String getParam(String strName) {
		String strRet = super.getParameter(strName);
		if (strRet == null)
			strRet = "";

		return strRet;
	}

	/**
	 * A HashMap whose put appends to any existing array instead of replacing it, e.g. a=1&a=2
	 * gives {"1","2"}. put returns null rather than the previous value.
	 */
	private class ParameterMap extends HashMap {
		private ParameterMap() {
			super();
		}

		@Override
		public Object put(Object objKey, Object objValue) {
			return put((String) objKey, (String[]) objValue);
		}

		public String[] put(String strKey, String values[]) {
			String[] existingValues = (String[]) get(strKey);
			int nExistingLength = existingValues != null ? existingValues.length
					: 0;

			String newValues[] = new String[nExistingLength
					+ (values != null ? values.length : 0)];
			if (nExistingLength > 0) {
				System.arraycopy(existingValues, 0, newValues, 0,
						nExistingLength);
			}
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					newValues[nExistingLength + i] = values[i];
				}
			}

			super.put(strKey, newValues);
			return null;
		}
	}

	/**
	 * ServletInputStream over the request body bytes that the wrapper has
	 * already read from the original input stream.
	 *
	 * @see PingServletRequestWrapper The servlet request wrapper.
	 */
	class WrapperServletInputStream extends ServletInputStream {
		ByteArrayInputStream in = null;

		public WrapperServletInputStream(ByteArrayInputStream bais) {
			in = bais;
		}

		@Override
		public int read() {
			// Only the single-byte read is overridden, and it returns -1 once the saved body is
			// used up.
			return in.read();
		}
	}

	/**
	 * Parser class for http parameters
	 */
	private class ParameterParser {
		/**
		 * Cursor state for one parse: chars is the input, pos is the next index, len is the end
		 * bound, and nTokenStart/nTokenEnd mark the span of the current token.
		 */
		private char[] chars;
		private int pos;
		private int len;
		private int nTokenStart;
		private int nTokenEnd;

		public ParameterParser() {
		}

		public void parse(Map mapParams, String strParams, char cSeparator) {
			if (strParams != null && strParams.length() > 0) {
				parse(mapParams, strParams.toCharArray(), cSeparator);
			}
		}

		private boolean hasChar() {
			return pos < len;
		}

		/**
		 * Trims whitespace at both ends and, when asked, one pair of surrounding double quotes,
		 * e.g. ' "a b" ' gives a b. A blank span gives "".
		 */
		private String getToken(boolean bTrimQuotes) {
			while (nTokenStart < nTokenEnd
					&& Character.isWhitespace(chars[nTokenStart])) {
				nTokenStart++;
			}
			while (nTokenEnd > nTokenStart
					&& Character.isWhitespace(chars[nTokenEnd - 1])) {
				nTokenEnd--;
			}
			if (bTrimQuotes && nTokenEnd - nTokenStart >= 2
					&& chars[nTokenStart] == '"'
					&& chars[nTokenEnd - 1] == '"') {
				nTokenStart++;
				nTokenEnd--;
			}
			String strToken = null;
			if (nTokenEnd >= nTokenStart) {
				strToken = new String(chars, nTokenStart, nTokenEnd
						- nTokenStart);
			}
			return strToken;
		}

		private boolean isOneOf(char cIsThis, char cThis[]) {
			boolean bFound = false;
			for (int nIdx = 0; nIdx < cThis.length && !bFound; nIdx++) {
				bFound = cIsThis == cThis[nIdx];
			}
			return bFound;
		}

		/**
		 * Stops pos on the first terminator, or at the end, without consuming it, so the caller
		 * can inspect chars[pos].
		 */
		private String parseToken(char cTerminatedByThis[]) {
			nTokenStart = pos;
			nTokenEnd = pos;

			while (hasChar() && !isOneOf(chars[pos], cTerminatedByThis)) {
				nTokenEnd++;
				pos++;
			}

			return getToken(false);
		}

		/**
		 * Terminators inside double quotes do not end the value, so a="x&y"&b=1 gives a -> x&y and
		 * b -> 1.
		 */
		private String parseQuotedToken(char cTerminatedByThis[]) {
			nTokenStart = pos;
			nTokenEnd = pos;
			boolean bInQuote = false;
			boolean bInEscape = false;
			while (hasChar()) {
				char c = chars[pos];
				if (!bInQuote && isOneOf(c, cTerminatedByThis)) {
					break;
				}
				// detect quote parsing
				if (!bInEscape && c == '"') {
					bInQuote = !bInQuote;
				}
				// A backslash escapes only the next character, so a quote right after it does not
				// toggle quoting, and two backslashes cancel each other.
				bInEscape = !bInEscape && c == '\\';
				nTokenEnd++;
				pos++;
			}

			return getToken(true);
		}

		private void parse(Map mapParams, char cParams[],
				char cSeparator) {
			if (cParams != null) {
				parse(mapParams, cParams, 0, cParams.length, cSeparator);
			}
		}

		private void parse(Map mapParams, char cParams[], int nStart,
				int nLength, char cSeparator) {
			if (cParams != null) {
				chars = cParams;
				pos = nStart;
				len = nLength;
				char cTerminator[] = { '=', cSeparator };
				char cParamSeparator[] = { cSeparator };
				String strName = null;
				String strValue = null;

				while (hasChar()) {
					// The name stops at '=' or the separator. A value is read only when '='
					// follows, so a bare flag gets a null value.
					strName = parseToken(cTerminator);
					strValue = null;
					if (hasChar() && chars[pos] == '=') {
						pos++;
						strValue = parseQuotedToken(cParamSeparator);
					}
					// Skipping one separator lets the next pass start on the following name.
					// Consecutive separators produce empty names, which are dropped below.
					if (hasChar() && chars[pos] == cSeparator) {
						pos++;
					}

					// An entry is kept when the name is non-empty or a value was given, so =x
					// stores x under the empty name while && stores nothing.
					if (strName != null && (!strName.equals("") || strValue != null)) {
						if (isEncoded(strValue)) {
							m_log.debug("PARAM NAME : " + strName
									+ " PARAM VALUE : " + strValue
									+ " isEncoded : true");
							// Both branches store the URL-decoded pair, e.g. a%20b=c+d becomes "a
							// b" -> "c d"; isEncoded changes only the debug line.
							mapParams.put(decode(strName), new String[] { decode(strValue) });
						} else {
							m_log.debug("PARAM NAME : " + strName
									+ " PARAM VALUE : " + strValue
									+ " isEncoded : false");
							mapParams.put(decode(strName), new String[] { decode(strValue) });
						}

					}

				}
			}
		}

		// URL-decodes with the request encoding; null stays null, and text
		// that does not decode is kept as it is
		private String decode(String input) {
			try {
				return input == null ? null : URLDecoder.decode(input, m_strEncoding);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				return input;
			}
		}

		// Returns true if URL-decoding the value, with '%' escaped first,
		// gives back the same value; false for null or empty input
		private boolean isEncoded(String input) {
			if (input == null || input.length() == 0)
				return false;

			String s = input.replaceAll("%", "%25");

			try {
				if (!URLDecoder.decode(s, "UTF-8").equals(input)) {
					return false;
				} else {
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}

	}
}
