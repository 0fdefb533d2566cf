/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

public enum UserAttribute {
	FIRST_NAME("firstName", 1), LAST_NAME("lastName", 2);

	private final String name;
	private final int id;

	UserAttribute(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
