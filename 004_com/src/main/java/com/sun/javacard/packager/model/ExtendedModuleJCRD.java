/*
 * Checks a module's runtime descriptor for the Extended-Applet kind: after the base
 * initialization, it records a MustNotPresent error for each of five attributes
 * (Classic-Package-AID and four Web-* keys) that is present.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.io.File;

public class ExtendedModuleJCRD extends ModuleJCRD {

	public ExtendedModuleJCRD(Module module, File file) {
		super(module, file);
	}
	public void initialize() {
		super.initialize();
		// Each check is independent and adds an error instead of throwing, so one pass reports
		// every disallowed attribute present.
		if (getAttributeValue("Classic-Package-AID", true) != null) {
			addError(ErrorKey.MustNotPresent, "Classic-Package-AID", "Extended-Applet");
		}
		if (getAttributeValue("Web-Context-Path", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Context-Path", "Extended-Applet");
		}
		if (getAttributeValue("Web-Secure-Port-Number", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Secure-Port-Number", "Extended-Applet");
		}
		if (getAttributeValue("Web-Secure-Access-Only", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Secure-Access-Only", "Extended-Applet");
		}
		if (getAttributeValue("Web-Client-Auth-Required", true) != null) {
			addError(ErrorKey.MustNotPresent, "Web-Client-Auth-Required", "Extended-Applet");
		}

	}

}
