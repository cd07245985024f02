package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.security.CryptoException;

/**
 * The <code>CryptoExceptionSubclass</code> class indicates various error conditions 
 * in accordance with the algorithm in use. The following reason codes are used:
 * <ul>
 * <li>NO_SUCH_ALGORITHM
 * <li>ILLEGAL_VALUE
 * <li>UNINITIALIZED_KEY
 * </ul>
 *
 * <p>The exception had been thrown on the card. The reason given
 * on the card is given along with the exception. The subclass adds
 * the additional message that allows the client to distinguish between
 * subclass and non-subclass exceptions.
 *
 */

public class CryptoExceptionSubclass extends CryptoException
{
	/**
	 * Exception message
	 */
	private String message;

	/**
	 * Constructs CryptoExceptionSubclass with a message and reason.
	 *
	 * @param msg the exception message
	 * @param reason the exception reason
	 */
	public CryptoExceptionSubclass(String msg, short reason)
	{
		// The card's reason code goes to the base class; the message is kept for getMessage.
		super(reason);
		message = msg;
	}

	/**
	 * Returns the exception message.
	 *
	 * @return exception message
	 */
	public String getMessage() {
		// This overrides the inherited message so subclass throws can be told apart.
		return message;
	}
}
