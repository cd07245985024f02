/*
 * Checks the JCRD manifest of a classic-applet module, with initialize reading the
 * Classic-Package-AID attribute after the base setup. After the base checks pass, processInternal
 * requires the classic-applet application type and validates the AID to derive its RID. It reports
 * any web-only or client-mapping attribute as not allowed. It then rewrites the manifest file with
 * Sealed: true added to its main attributes. getAID and getRID expose the values found, and both
 * stay null when the attribute is absent or blank.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Manifest;

/**
 * Represents ModuleJCRD for classic-applet modules
 */
public class ClassicModuleJCRD extends ModuleJCRD {
	
	/**
	 * The AID is the trimmed attribute value, or null when missing or blank; RID is set only once
	 * that AID passes isValidAID.
	 */
	private String classicPackageAID, RID;
	
	public ClassicModuleJCRD(Module parent, File manifestMF) {
		super(parent, manifestMF);
	}

	@Override
	public void initialize() {
		
		super.initialize();

		// Classic-Package-AID attribute value to aid
		classicPackageAID = getAttributeValue("Classic-Package-AID");
		
		// A blank value counts as absent, since getAttributeValue returns null when the trimmed
		// value is empty.
		if( classicPackageAID == null ) {
			addError(ErrorKey.MissingAttribute, "Classic-Package-AID");
		}
	}
	
	@Override
	public void processInternal() {
		
		super.processInternal();
		
		// Returns early when the base checks recorded errors, so RID stays null and the manifest
		// is not sealed.
		if( ! isOk() ) {
			return;
		}
		
		if( ! applicationType.equals("classic-applet")) {
			
			addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD, 
					 applicationType, "classic applet", "classic-applet");
		}
		
		// The null check skips AID validation when initialize has already reported the attribute
		// as missing.
		if( classicPackageAID != null && ValidValues.isValidAID(classicPackageAID, "Package AID", this) ) {
			// fetch RID
			RID = StringUtils.getRIDFromAID(classicPackageAID);
		}
		
		// validation errors on various stuff that we don't expect to see in classic applet.
		if( getAttributeValue("Web-Context-Path", true) != null) {
			// Each check passes true, so only a present, non-blank value counts as a violation.
			addError(ErrorKey.MustNotPresent, "Web-Context-Path", "Classic-Applet");
		}
		if( getAttributeValue("Web-Secure-Port-Number", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Secure-Port-Number", "Classic-Applet");
		}
		if( getAttributeValue("Web-Secure-Access-Only", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Secure-Access-Only", "Classic-Applet");
		}
		if( getAttributeValue("Web-Client-Auth-Required", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Client-Auth-Required", "Classic-Applet");
		}
		if( getAttributeValue("User-Role-List", true) != null) {
			addError(ErrorKey.MustNotPresent, "User-Role-List", "Classic-Applet");
		}
		if( getAttributeValue("On-Card-Client-Role-List", true) != null) {
			addError(ErrorKey.MustNotPresent, "On-Card-Client-Role-List", "Classic-Applet");
		}
		if( getAttributeValue("On-Card-Clients-Credential-Auth-Type", true) != null) {
			addError(ErrorKey.MustNotPresent, "On-Card-Clients-Credential-Auth-Type", "Classic-Applet");
		}
		if( getAttributeValue("On-Card-Clients-Credential-Auth-Duration", true) != null) {
			addError(ErrorKey.MustNotPresent, "On-Card-Clients-Credential-Auth-Duration", "Classic-Applet");
		}
		// classes links mapping
		for(String key: jcrdKeyList) {
			// The else-if chain reports at most one error per key, and the message names the
			// suffix rather than the key, so two offending keys give two identical messages.
			if( key.endsWith("-Mapped-To-Client-URI")) {
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Client-URI", "Classic-Applet");
			}
			else
			if( key.endsWith("-Mapped-To-Domain-Name") ) {
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Domain-Name", "Classic-Applet");
			}
			else
			if( key.endsWith("-Mapped-To-Auth-Credential") ) {
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-Credential", "Classic-Applet");
			}
			else
			if( key.endsWith("-Credential-Auth-Type") ) {
				addError(ErrorKey.MustNotPresent, "-Credential-Auth-Type", "Classic-Applet");
			}
			else
			if( key.endsWith("-Credential-Auth-Duration") ) {
				addError(ErrorKey.MustNotPresent, "-Credential-Auth-Duration", "Classic-Applet");
			}
			else
			if( key.endsWith("-Mapped-To-Auth-URI") ) {
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-URI", "Classic-Applet");
			}
		}

		// Now mark the manifest as sealed
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		Manifest manifest = null;
		
		try {
			fis = new FileInputStream(file);
			
			manifest = new Manifest(fis);
			// The input is closed before the same file is opened for writing, since
			// FileOutputStream truncates it; the whole manifest is already held in memory at this
			// point.
			fis.close();
			
			manifest.getMainAttributes().putValue("Sealed", "true");
			
			fos = new FileOutputStream(file);
			manifest.write(fos);
			fos.close();
		}
		catch(Exception ignore){
		}
		finally {
			if( fis != null) {
				try 
				{ fis.close(); } catch(IOException ignore){}
			}
			
			if( fos != null) {
				try 
				{ fos.close(); } catch(IOException ignore){}
			}
		}
	}
	
	/**
	 * Returns classic-package AID
	 * @return classic-package AID
	 */
	public String getAID() {
		return classicPackageAID;
	}
	
	/**
	 * Returns the RID fetched from class-package AID. Returnes null
	 * in case of error.
	 * @return classic-package RID
	 */
	String getRID() {
		return RID;
	}
}
