package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.ISOException;

/**
 * The <code>ISOExceptionSubclass</code> class signals errors according to
 * ISO7816-4 codes.
 *
 *<p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */
public class ISOExceptionSubclass extends ISOException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs an ISOExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason 
	 */
	public ISOExceptionSubclass(String msg, short reason)
	{
		// The ISO reason code goes to the base class, and the message is kept here.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// This returns the subclass marker message instead of the inherited one.
		return message;
	}
}
