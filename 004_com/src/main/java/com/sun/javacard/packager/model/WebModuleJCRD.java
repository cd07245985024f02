/*
 * Reads the web-specific attributes of a module's runtime descriptor once the ModuleJCRD base step
 * has succeeded. It requires the application type "web" and a Web-Context-Path attribute, and it
 * warns about context paths under reserved names. It parses the secure port and two boolean
 * security flags into the fields the getters expose. Problems are recorded as errors or warnings
 * on this item, not thrown, so later attributes are still checked after most failures.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.io.File;

public class WebModuleJCRD extends ModuleJCRD {
	
	
	private String webContextPath = null;
	
	/**
	 * Stays -1 when no Web-Secure-Port-Number attribute is given or when its value does not parse.
	 */
	private int webSecurePortNumber = -1;
	
	private boolean webClientAuthRequired = false;
	
	private boolean webSecureAccessOnly = false;
	
	
	public WebModuleJCRD(Module parent, File jcrdFile) {
		super(parent, jcrdFile);
	}
	
	/**
	 * @return the webContextPath
	 */
	public String getWebContextPath() {
		return webContextPath;
	}

	/**
	 * @param webContextPath the webContextPath to set
	 */
	public void setWebContextPath(String webContextPath) {
		this.webContextPath = webContextPath;
	}

	/**
	 * @return the webSecurePortNumber
	 */
	public int getWebSecurePortNumber() {
		return webSecurePortNumber;
	}

	/**
	 * @param webSecurePortNumber the webSecurePortNumber to set
	 */
	public void setWebSecurePortNumber(int webSecurePortNumber) {
		this.webSecurePortNumber = webSecurePortNumber;
	}

	/**
	 * @return the webClientAuthRequired
	 */
	public boolean isWebClientAuthRequired() {
		return webClientAuthRequired;
	}

	/**
	 * @param webClientAuthRequired the webClientAuthRequired to set
	 */
	public void setWebClientAuthRequired(boolean webClientAuthRequired) {
		this.webClientAuthRequired = webClientAuthRequired;
	}

	/**
	 * @return the webSecureAccessOnly
	 */
	public boolean isWebSecureAccessOnly() {
		return webSecureAccessOnly;
	}

	/**
	 * @param webSecureAccessOnly the webSecureAccessOnly to set
	 */
	public void setWebSecureAccessOnly(boolean webSecureAccessOnly) {
		this.webSecureAccessOnly = webSecureAccessOnly;
	}



	@Override
	public void initialize() {
		super.initialize();
		if (this.isOk() == false)
			return;
		
		// A wrong application type is recorded, but the remaining attribute checks still run.
		if (applicationType.equals("web"))
		{
			// Do nothing here;
		}
		else {
			String descr = "web application";
			String extectedAppType = "web";
			addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD, applicationType, descr, extectedAppType);
		}
		
		webContextPath = this.getAttributeValue("Web-Context-Path");
		
		// Reserved names match either exactly or as a prefix ending in a slash, so "/platform/x"
		// warns but "/platformx" does not. These cases produce warnings, not errors.
		if (webContextPath == null ) {
			addError(ErrorKey.MissingAttribute, "Web-Context-Path");
		} else if (webContextPath.equals("/platform")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
		} else if (webContextPath.equals("/standard")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
		} else if (webContextPath.equals("/default")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
        } else if (webContextPath.equals("/cardmanager")) {
            addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
		} else if (webContextPath.startsWith("/platform/")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
		} else if (webContextPath.startsWith("/standard/")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
		} else if (webContextPath.startsWith("/default/")) {
			addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
        } else if (webContextPath.startsWith("/cardmanager/")) {
            addWarning(ErrorKey.CanNotUseReservedNameForWebContextPath, webContextPath);
        }
		
		
		String secureAccess = null;
		String portNumber = null;
		
		// A value such as "443" is stored. A non-numeric value such as "abc" adds an error and
		// leaves the field at -1.
		portNumber = this.getAttributeValue("Web-Secure-Port-Number", false);
		if (portNumber != null) {
			try {
				this.webSecurePortNumber = Integer.parseInt(portNumber);
			} catch (Exception e) {
				addError(ErrorKey.InvalidAttributeValue, portNumber, "Web-Secure-Port-Number");
			}
		}
		secureAccess = this.getAttributeValue("Web-Secure-Access-Only");
		if (secureAccess != null) {
			// Only the exact lowercase strings "true" and "false" are accepted. Anything else,
			// such as "TRUE", is an error, and the flag keeps its default of false.
			if (ValidValues.isValidBoolean(secureAccess)) {
				webSecureAccessOnly = "true".equals(secureAccess);
			} else {
				addError(ErrorKey.InvalidAttributeValue, secureAccess, "Web-Secure-Access-Only");
			}
		}
		secureAccess = this.getAttributeValue("Web-Client-Auth-Required");
		if (secureAccess != null) {
			if (ValidValues.isValidBoolean(secureAccess)) {
				webClientAuthRequired = "true".equals(secureAccess);
			} else {
				addError(ErrorKey.InvalidAttributeValue, secureAccess, "Web-Client-Auth-Required");
			}
		}
		
		// A web module must not carry a classic package AID, so its presence is an error.
		if (this.getAttributeValue("Classic-Package-AID", true) != null) {
			addError(ErrorKey.MustNotPresent, "Classic-Package-AID", "Web");
		}
		
	}
	

	@Override
	public void processInternal() {
		super.processInternal();
		if (this.isOk() == false)
			return;
	}
}
