package com.sun.javacard.javax.smartcard.rmiclient;

import lorvozo.framework.util.UtilException;

/**
 * The <code>UtilExceptionSubclass</code> class reports that a utility operation on the card failed.
 *
 *<p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */
public class UtilExceptionSubclass extends UtilException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs a UtilExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason 
	 */
	public UtilExceptionSubclass(String msg, short reason)
	{
		// The card's reason goes to the superclass; the text is kept here, where getMessage
		// returns it.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// Returns only the text given to the constructor, which may be null; the reason is not
		// included.
		return message;
	}
}
