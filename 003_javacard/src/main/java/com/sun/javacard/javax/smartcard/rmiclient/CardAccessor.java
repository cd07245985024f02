package com.sun.javacard.javax.smartcard.rmiclient;

import java.io.IOException;

/**
 *
 * The <code>CardAccessor</code> class is the interface between the CardService 
 * and the card. It allows the <code>CardService</code> to access the card.
 *
 */

public interface CardAccessor
{
	/**
	 * Sends the supplied APDU to the Card and returns the APDU received response.
	 *
	 * @param command the command APDU to be sent
	 * @return the response
	 * @exception IOException on network error or card error
	 */
	public byte[] exchangeAPDU(byte[] command) throws IOException;

	/**
	 * Returns the session identifier for this card service.
	 *
	 * @return the identifier
	 */
	public short getSessionIdentifier();

}
