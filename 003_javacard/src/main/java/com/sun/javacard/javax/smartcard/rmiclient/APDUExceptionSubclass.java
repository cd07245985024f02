package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.APDUException;

/**
 * The <code>APDUExceptionSubclass</code> class indicates any exception in the APDU 
 * class. The reason code is one of:
 * <ul>
 * <li> <code>BAD_LENGTH</code>
 * <li> <code>IO_ERROR</code>
 *</ul>
 * <p>The exception had been thrown on the card. The reason given on the card
 * is given along with the exception. The subclass adds the additional message
 * that allows the client to distinguish between subclass and non-subclass exceptions.
 *
 */

public class APDUExceptionSubclass extends APDUException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs an APDUExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason
	 */
	public APDUExceptionSubclass(String msg, short reason)
	{
		// The reason goes to the card exception base class; the message is kept separately because
		// that base class is built from the reason alone.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// This overrides the inherited message so the client sees the subclass marker text.
		return message;
	}
}
