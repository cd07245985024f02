package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * What a client (a reader) does with a card: power it up, exchange APDUs,
 * power it down. {@link CadDevice#getCadClientInstance} gives one.
 */
public interface CadClientInterface {

	/**
	 * Powers up the card and returns its ATR.
	 */
	byte[] powerUp() throws IOException, CadTransportException;

	/**
	 * Powers down the card; with disconnectSlot the slot is released too, and
	 * APDUs can be exchanged again only after the next power up.
	 */
	void powerDown(boolean disconnectSlot) throws IOException, CadTransportException;

	/**
	 * Powers down the card and releases the slot.
	 */
	void powerDown() throws IOException, CadTransportException;

	/**
	 * Sends the command held in the APDU and stores the response (data, SW1 SW2)
	 * in it.
	 */
	void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}
