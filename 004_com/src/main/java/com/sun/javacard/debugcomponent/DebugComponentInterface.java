/*
 * Lets callers register a string and get back an int index.
 */
package com.sun.javacard.debugcomponent;

public interface DebugComponentInterface
{
	/**
	 * ExtendedDebugComponent returns the existing pool position when the string is already
	 * present.
	 */
	public int addString(String a_string);
}
