/*
 * Holds a package's name, version bytes, aid and a file path as public fields.
 */
package com.sun.javacard.converter;

public class PackageProfile {

	public String package_name;
	public byte minor_version;
	public byte major_version;
	public byte[] aid;

	public String jcaFilePath;
}
