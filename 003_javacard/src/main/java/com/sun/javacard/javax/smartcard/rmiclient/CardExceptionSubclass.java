package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.CardException;

/**
 * The <code>CardExceptionSubclass</code> class signals a Card exception.
 * The reason code is component-specific.
 * <p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */
public class CardExceptionSubclass extends CardException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs a CardExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason
	 */
	public CardExceptionSubclass(String msg, short reason)
	{
		// The reason goes to the base class, while the message is kept here for getMessage.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// This returns the subclass message instead of the inherited one.
		return message;
	}
}
