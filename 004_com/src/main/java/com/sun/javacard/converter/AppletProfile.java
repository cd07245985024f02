package com.sun.javacard.converter;

/**
 * One applet given with -applet: its AID and the slash-separated name of its install class.
 */
public class AppletProfile {

	/**
	 * Both fields are public and filled in by the caller; each stays null until then.
	 */
	public byte[] aid;
	public String install_class;
}
