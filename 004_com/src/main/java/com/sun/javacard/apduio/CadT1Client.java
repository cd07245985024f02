package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class that represents a T=1 Client -- that is,
 * something that behaves as a reader.
 */
public class CadT1Client extends CadT1 implements com.sun.javacard.apduio.CadClientInterface {

	/**
	 * Constructor
	 * @param in input stream
	 * @param out output stream
	 */
	public CadT1Client(InputStream in, OutputStream out)
	{
		super (in, out);
	}

	/**
	 * The protocol.
	 */
	protected ClientProtocol protocol;
	
	/**
	 * Exchanges an APDU with the remote server.
	 * @param apdu the APDU to be exchanged with the T1 server.
	 * @throws IOException failures
	 */
	@Override
	public void exchangeApdu (Apdu apdu) throws IOException, com.sun.javacard.apduio.CadTransportException {
		
		// must be an ATR there...
		if (protocol == null)
			throw new T1Exception (-127);
		
		// A protocol exists only after powerUp and until powerDown with disconnectSlot set.
		protocol.exchangeApdu (apdu);
	}
	
	/**
	 * Sends a power down to the card reader.
	 * @param disconnectSlot if true, disconnects the current slot.
	 * @throws IOException failures
	 * @throws CadTransportException transport specific.
	 */
	@Override
	public void powerDown (boolean disconnectSlot) throws IOException, CadTransportException {
		// The power-down block is sent before the protocol is cleared, so if the send fails the
		// protocol is kept.
		sendPowerDown ();
		if (disconnectSlot)
			protocol = null;
	}

	/**
	 * Sends a power down to the card reader.
	 * @throws IOException failure
	 * @throws CadTransportException transport specific.
	 */
	@Override
	public void powerDown () throws IOException, CadTransportException
	{
		powerDown (true);
	}
	

	/**
	 * Sends a power on.
	 * @return the ATR, or null if no valid ATR was received.
	 * @throws IOException failures.
	 * @throws CadTransportException transport specific.
	 */
	@Override
	public byte [] powerUp () throws IOException, CadTransportException
	{
		byte [] atrBytes;
		sendPowerUp ();
		atrBytes = retrieveATR ();
		// A new protocol is created even when retrieveATR returned null, so exchangeApdu is
		// allowed after a bad ATR.
		protocol = new ClientT1Protocol (this);
		return atrBytes;
	}
}
