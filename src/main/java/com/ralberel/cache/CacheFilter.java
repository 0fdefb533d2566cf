package com.ralberel.cache;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Cache filter. Passes every request straight through the chain and defines
 * the session attribute and parameter names used for page caching.
 */
public class CacheFilter implements Filter {
	/** session attribute name for the cached page */
	public static final String SESSION_ATTR_NAME = "com.ralberel.cache.Page";
	/** prefix */
	public static final String SESSION_ATTR_PREFIX = "com.ralberel.cache.";
	/** redirect url parameter */
	public static final String PARAM_REDIRECT_URL = "redirectPath";
	/** param name which manipulates the cache. */
	public static final String PARAM_CACHE_PARAM = "cacheParam";
	/** param name of the cache value */
	public static final String PARAM_CACHE_VALUE = "cacheValue";

	public static final String PARAM_CACHE_PARAM_CHANGED = "cacheChangedParam";

	public static final String PARAM_CACHE_VALUE_IGNORE = "cacheValueIgnore";

	public static final String PARAM_CLEAR_CACHE_VALUE = "clearTheCache";

	/** init, dont do anything */
	public void init(FilterConfig config) throws ServletException {
		// do nothing
	}

	/** destroy, do nothing */
	public void destroy() {
		// do nothing
	}

	/** filter, do nothing */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		chain.doFilter(request, response);
	}
}
