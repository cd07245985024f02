package com.sun.javacard.clientlib;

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
	 * Closes the card: the accessor exchanges no more APDUs.
	 *
	 * @exception Exception if the card cannot be closed
	 */
	public void closeCard() throws Exception;

}
