package com.sun.javacard.ocfrmiclientimpl;

import com.sun.javacard.clientlib.CardAccessor;

import java.io.IOException;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.terminal.APDU;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Extends the <code>CardService</code> class in order to provide direct access
 * to incoming APDU responses received over the card channel.
 *
 */
public class OCFCardAccessor extends CardService implements CardAccessor 
{
    private static final boolean debug = false;
    /**
     * Random ID from 0 up to Short.MAX_VALUE; it is not guaranteed unique.
     */
    private short ID;
    private CardChannel cardChannel = null;

    public OCFCardAccessor()
    {
	/* just give the service any temporary ID */
	ID = (short)(Math.random()*Short.MAX_VALUE);
    }

    /**
     * Sends a C-APDU to the card and returns the corresponding R-APDU.
     * The status word is moved to the front of the returned array.
     * @param sendData The CommandAPDU byte data.
     * @return the byte data of the ResponseAPDU, starting with SW1 and SW2.
     */
    public byte[] exchangeAPDU(byte[] sendData)
	throws IOException
    {
	/* first check if the service was ever allocated */
	if (cardChannel == null)
	{
	    // The channel is allocated lazily on the first exchange and kept for all later ones.
	    allocateCardChannel();
	    cardChannel = getCardChannel();
	}

	/* send the APDU to the card */
	ResponseAPDU ra;
	try
	{
	    ra = cardChannel.sendCommandAPDU(new CommandAPDU(sendData));
	}
	catch (CardTerminalException e)
	{
	    throw new java.io.IOException(e.getMessage());
	}
	
	/* return the RAPDU byte array in */
	byte[] receiveData = ra.getBytes();

	// move the trailing status word to the front of the response
	byte SW1 = receiveData[receiveData.length-2];
	byte SW2 = receiveData[receiveData.length-1];
	// The copy shifts the body right by two; arraycopy handles the overlapping source and
	// destination correctly.
	System.arraycopy(receiveData, 0, receiveData, 2, receiveData.length-2);
	receiveData[0] = SW1;
	receiveData[1] = SW2;

	return receiveData;
    }

    public short getSessionIdentifier()
    {
	return ID;
    }

    /**
     * Gives the card channel back; the next exchange allocates it again.
     */
    public void closeCard()
    {
	if (cardChannel != null)
	{
	    releaseCardChannel();
	    cardChannel = null;
	}
    }
}
