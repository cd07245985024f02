/*
 * Extends PackageDefinition with one flags byte, set and read only within this package.
 */
package com.sun.javacard.converter;

import com.sun.javacard.basicstructure.PackageDefinition;

class ReferencedPackage extends PackageDefinition {

	byte flags;

	void setFlags(byte val) {
		flags = val;
	}

	byte getFlags() {
		return flags;
	}

}
