package com.ralberel.test.core;

/**
 * Holds a basic constant for the core project test.
 */
public class Test 
{
	/**
	 * Compile-time constant, so referencing classes inline its value when compiled.
	 */
	public static final String test = "core project test";
}
