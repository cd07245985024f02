package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.CardRuntimeException;

/**
 * The <code>CardRuntimeExceptionSubclass</code> class signals some error in the card.
 * Runtime exceptions are thrown by the libraries, the JCRE or the applet. The reason
 * code is component specific.
 *
 * <p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */
public class CardRuntimeExceptionSubclass extends CardRuntimeException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs a CardRuntimeExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason
	 */
	public CardRuntimeExceptionSubclass(String msg, short reason)
	{
		// The reason is stored by the base class, and the message separately for getMessage.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// This returns the subclass message rather than the inherited one.
		return message;
	}
}
