package com.sun.javacard.jcasm.mask;

/* An address in the mask together with the package it belongs to. */
class TargetReference {

	/**
	 * Relative to the package component until resolveExportAddresses adds the base.
	 */
	int address;
	//Target package id, which containes the target address
	int pkgId;
	
	TargetReference(int addr, int pkgId) {
		this.address = addr;
		this.pkgId = pkgId;
	}
	
}
