/* Stand-in for the InfoManager host type of this name: only the members this project calls. */
package com.inquira.infra.security;

public class FieldValue {
	private final String name;
	private final String value;

	public FieldValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
