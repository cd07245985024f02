/*
 * Pairs an integer id with a resource path in public fields.
 */
package com.sun.javacard.converter;

public class StaticResourceProfile {
	public int id;
	public String resourcePath;
}
