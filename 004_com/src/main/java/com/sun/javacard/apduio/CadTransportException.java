package com.sun.javacard.apduio;

import java.util.ResourceBundle;

/**
 * Error on the link to the card; the subclasses ({@link T1Exception},
 * {@link TLP224Exception}) turn the status into text.
 */
public class CadTransportException extends Exception {

	// The bundle containing the localized message strings for this package.
	protected static ResourceBundle _messages
	= ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

	/** The status code of the failure. */
	protected int status;

	public CadTransportException(int status) {
		this.status = status;
	}

	/**
	 * The message is the status text that toString gives.
	 */
	public String getMessage() {
		// Overriding toString also changes the message, since both return the same text.
		return toString();
	}

	/**
	 * Status shows in lowercase hex, so 258 gives "0x102" and -1 gives "0xffffffff".
	 */
	public String toString() {
		return "0x" + Integer.toHexString(status);
	}
}
