/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.util.security;

import java.security.Principal;

public class SimplePrincipal implements Principal {
	private final String name;

	public SimplePrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
