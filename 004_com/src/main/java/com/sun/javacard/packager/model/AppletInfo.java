package com.sun.javacard.packager.model;

/**
 * Simple struct like class to hold applet-class
 * and applet-AID info together
 */
class AppletInfo {
	
	String className;
	/**
	 * Both fields are compared with equals when AppletXML looks for duplicates.
	 */
	String AID;
	
	AppletInfo(String className, String AID) {

		this.className = className;
		this.AID = AID;
	}
}
