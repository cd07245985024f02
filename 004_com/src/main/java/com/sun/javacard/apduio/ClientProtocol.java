package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * Client side of a transport protocol: turns one APDU into the exchanges of
 * its device.
 */
public abstract class ClientProtocol {

	/** The device the protocol talks through. */
	protected CadDevice cad;

	/**
	 * Sends the APDU's command and stores the card's response in it.
	 */
	public abstract void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}
