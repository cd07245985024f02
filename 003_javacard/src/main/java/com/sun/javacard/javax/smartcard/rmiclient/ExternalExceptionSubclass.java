package com.sun.javacard.javax.smartcard.rmiclient;

import lorvozo.external.ExternalException;

/**
 * The <code>ExternalExceptionSubclass</code> class reports that access to an external subsystem (memory, communication) on the card failed.
 *
 *<p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */
public class ExternalExceptionSubclass extends ExternalException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs an ExternalExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason 
	 */
	public ExternalExceptionSubclass(String msg, short reason)
	{
		// The card's reason goes to the superclass, and the text given here is what getMessage
		// returns.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// Returns only the constructor's text, which may be null; the reason is not part of it.
		return message;
	}
}
