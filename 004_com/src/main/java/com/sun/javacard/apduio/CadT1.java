package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class that represents a T=1 block protocol device
 * exchanging blocks over a pair of streams.
 *
 */
public class CadT1 extends CadDevice {

	/**
	 * Constructor
	 * @param in the input stream
	 * @param out the output stream
	 */
	public CadT1 (InputStream in, OutputStream out)
	{
		super ((byte) 1, in, out);
	}
	
	/**
	 * Send buffer 
	 */
	byte [] sendBuffer = new byte [40];
	/**
	 * Receive buffer 
	 */
	byte [] recvBuffer = new byte [40];
	
	/**
	 * The maximum IFS size for this implementation
	 */
    protected static final int MAX_IFS_SIZE = 32;

	/**
	 * Low level power up block
	 */
	private static final byte   BLOCKPROTOCOL_POWERUP  = (byte) 0xF0;
	/**
	 * Low level power down block
	 */
	private static final byte   BLOCKPROTOCOL_POWERDOWN= (byte) 0xE0;
	/**
	 * Low level command block
	 */
	private static final byte   BLOCKPROTOCOL_COMMAND  = (byte) 0x80;
	
	/**
	 * field OPCODE
	 */
	private static final int    BLOCKPROTOCOL_OFFSET_OPCODE  = 0;
	/**
	 * field LENGTH
	 */
	private static final int    BLOCKPROTOCOL_OFFSET_LENGTH  = 1;
	/**
	 * field message
	 */
	private static final int    BLOCKPROTOCOL_OFFSET_MESSAGE = 3;
	/**
	 * Header size
	 */
	private static final int    BLOCKPROTOCOL_HEADER_SIZE    = 3;
	/**
	 * Overhead = header + 1 LRC byte
	 */
	private static final int    BLOCKPROTOCOL_OVERHEAD_SIZE = BLOCKPROTOCOL_HEADER_SIZE + 1;
	
	/**
	 * Send an T=1 block to the communicating party.
	 * The buffer must already contain a valid T=1 block
	 * @param msgLen The size to send
	 * @throws IOException failure
	 * @throws T1Exception failure
	 */
	synchronized void sendBlockProtocolMessage (int msgLen) throws IOException, T1Exception
	{
		// The frame is written in one call and flushed at once, so the peer sees the whole block
		// before this side starts to wait for a reply.
		out.write (sendBuffer, 0, msgLen);
		out.flush();
	}
	
	/**
	 * Wait for a block to receive on the channel.
	 * This routine handles, however, the following special cases:
	 * POWER DOWN messages.
	 * @return the size to receive, or -1 for a power DOWN message
	 * @throws IOException failure
	 * @throws T1Exception failure
	 */
	synchronized int receiveBlockProtocolMessage () throws IOException, T1Exception
	{
		// Reads the 3-byte header: the opcode, then a big-endian 16-bit length.
		int recvLen = readFully (in, recvBuffer, 0, BLOCKPROTOCOL_HEADER_SIZE);
		// The high byte is shifted as signed, so a length byte of 0x80 or more gives a negative
		// value, which fitsReceiveBuffer rejects. Example: bytes 0x00 0x05 give 5.
		int maxLen = (((int)recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] << 8) |
				(0x00ff & (int)recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1])); 
		// With a 40-byte buffer and a 3-byte header, the message plus its LRC byte can be at most
		// 37 bytes, so maxLen is in 0..36.
		if (!fitsReceiveBuffer (maxLen))
			throw new T1Exception (-126);
	    // Reads the message and its trailing LRC byte. The returned total counts header, message
	    // and LRC, and callers subtract the 4-byte overhead from it.
	    recvLen += readFully (in, recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, maxLen + 1);
	    // The opcode is checked only after the body has been read, so a power-down block's length
	    // bytes and LRC are consumed too and the stream stays aligned.
	    if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] == BLOCKPROTOCOL_POWERDOWN)
	    	return -1;
	    else if (recvBuffer [BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND)
	    	throw new T1Exception (-126);
	    return recvLen;
	}
	
	/**
	 * Transmit a block to the other party, and then 
	 * expect a block in answer
	 * @param blockTo block to send.
	 * @param blockFrom block to receive.
	 * @return true on success, false on power down.
	 * @throws IOException failure
	 * @throws T1Exception failure
	 */
	public synchronized boolean exchangeBlock (T1Block blockTo, T1Block blockFrom) throws IOException, T1Exception
	{
		byte blockData [] = blockTo.toByteArray ();
		int blockLen = blockData.length;
		
		// Now put the block on the sendBuffer
		sendBuffer [BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
		// Big-endian length split. Example: 300 is written as 0x01, 0x2C.
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (blockLen >> 8);
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) (blockLen);
		// The block must fit in the 40-byte send buffer alongside the 3-byte header and the LRC
		// byte, so it can hold at most 36 bytes.
		System.arraycopy (blockData, 0, sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen);
		
		// Compute the LRC
		sendBuffer [BLOCKPROTOCOL_OFFSET_MESSAGE + blockLen] = computeLRC (sendBuffer, 0, BLOCKPROTOCOL_OVERHEAD_SIZE + blockLen - 1);
		
		// Now, send, receive and integrate the block in regards of
		// the content of blockFrom. Assumes there are no errors on the
		// systems
		sendBlockProtocolMessage (blockLen + BLOCKPROTOCOL_OVERHEAD_SIZE);
		// The receive result is reused as a length. -1 means the peer powered down, and anything
		// else is the full frame size.
		blockLen = receiveBlockProtocolMessage ();
		if (blockLen == -1)
			return false;
		// Subtracting the 4 overhead bytes leaves only the payload. Example: a 10-byte frame gives
		// a 6-byte block.
		blockFrom.readBlockInstance (recvBuffer , BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen - BLOCKPROTOCOL_OVERHEAD_SIZE);
		return true;
		
	}
	
	/**
	 * Receive a block from the communicating party.
	 * @param blockFrom the block from the communicating party.
	 * @return true on success, false on power down.
	 * @throws IOException failure
	 * @throws T1Exception failure
	 */
	public synchronized boolean receiveBlock (T1Block blockFrom) throws IOException, T1Exception {
		int blockLen = receiveBlockProtocolMessage ();
		if (blockLen == -1)
			return false;
		blockFrom.readBlockInstance (recvBuffer , BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen - BLOCKPROTOCOL_OVERHEAD_SIZE);
		return true;
	}
	
	/**
	 * Send the ATR to the communicating party.
	 * It must, as usual, be in the T1 block format.
	 * @param atrData Data of the ATR.
	 * @return true successfully sent.
	 * @throws IOException failure
	 * @throws T1Exception failure
	 */	
	public boolean sendATR (byte [] atrData) throws IOException, T1Exception {
		int blockLen = atrData.length;
		
		// Now put the block on the sendBuffer
		sendBuffer [BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_COMMAND;
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (blockLen >> 8);
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) (blockLen);
		System.arraycopy (atrData, 0, sendBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, blockLen);
		
		// Compute the LRC
		sendBuffer [BLOCKPROTOCOL_OFFSET_MESSAGE + blockLen] = computeLRC (sendBuffer, 0, BLOCKPROTOCOL_OVERHEAD_SIZE + blockLen - 1);
		
		// Now, send the block
		sendBlockProtocolMessage (blockLen + BLOCKPROTOCOL_OVERHEAD_SIZE);
		return true;
	}
	
	/**
	 * Returns the maximum IFS size that we advertise
	 * @return The maximum IFS size that we advertise
	 */
	public int getMaxIFSSize () {
		return MAX_IFS_SIZE;
	}

	
	/**
	 * Returns the ATR as sent by the 
	 * card reader. This data, as usual
	 * must be protected by a correct LRC
	 * @return the ATR, or null on failure or bad LRC.
	 * @throws IOException on failure
	 * @throws T1Exception on failure
	 */
	public byte[] retrieveATR () throws IOException, T1Exception
	{
		// The 3 header bytes are read in full; end of stream throws EOFException.
		int recvLen = readFully (in, recvBuffer, BLOCKPROTOCOL_OFFSET_OPCODE, BLOCKPROTOCOL_HEADER_SIZE);
		byte [] theATR = null;
		int lenATR = 0;

		// Since we are on a byte stream, we expect each read to provide the full thing
		if (recvLen < 0) 
			throw new EOFException ();
		if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_COMMAND)
			return theATR;
		
		// Same signed big-endian decoding as receiveBlockProtocolMessage. Negative or oversized
		// lengths are rejected below.
		lenATR = (((int)recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] << 8) |
				(0x00ff & (int)recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1])); 
		
		// Sanity
		if (lenATR <= 0 || !fitsReceiveBuffer (lenATR))
			return theATR;

		// The ATR and its LRC byte are read in full.
		if (readFully (in, recvBuffer, BLOCKPROTOCOL_HEADER_SIZE, lenATR + 1) != lenATR + 1)
			return theATR;
		
		// LRC is correctly included inside the recvBuffer
		if (computeLRC (recvBuffer, 0, lenATR + BLOCKPROTOCOL_OVERHEAD_SIZE) != 0)
			return theATR;
		
		theATR = new byte [lenATR];
		System.arraycopy (recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, theATR, 0, lenATR);

		return theATR;
	}
	/**
	 * Wait for the client to signal a cold reset.
	 * @return false on IO failures.
	 * @throws IOException on failure
	 * @throws T1Exception on failure
	 */	
	public synchronized boolean receivePowerUp () throws IOException, T1Exception
	{
		if (readFully (in, recvBuffer, BLOCKPROTOCOL_OFFSET_OPCODE, BLOCKPROTOCOL_HEADER_SIZE) != BLOCKPROTOCOL_HEADER_SIZE)
			return false;
		// Shift and mask bind tighter than |, so this is the same big-endian decoding as
		// elsewhere.
		int maxLen = recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] << 8 | recvBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1] & 0xff;
		if (!fitsReceiveBuffer (maxLen))
			return false;
	    if (readFully (in, recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE, maxLen + 1) != maxLen + 1)
	    	return false;
	    // The opcode is checked last, after the whole frame has been read, so a non-power-up frame
	    // is still consumed.
	    if (recvBuffer[BLOCKPROTOCOL_OFFSET_OPCODE] != BLOCKPROTOCOL_POWERUP)
	    	return false;
	    return true;
	}
	/**
	 * Send a cold reset message to the client.
	 * @throws IOException on failure
	 * @throws T1Exception on failure
	 */
	public synchronized void sendPowerUp () throws IOException, T1Exception
	{
		// Now put the block on the sendBuffer
		sendBuffer [BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERUP;
		// Power-up frames have an empty message, so only the 3 header bytes go into the LRC and 4
		// bytes are sent.
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (0);
		sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) (0);
		
		// Compute the LRC
		sendBuffer [BLOCKPROTOCOL_OFFSET_MESSAGE + 0] = computeLRC (sendBuffer, 0, BLOCKPROTOCOL_HEADER_SIZE);
		
		// Now, send the block

		sendBlockProtocolMessage (BLOCKPROTOCOL_OVERHEAD_SIZE);
	}
	/**
	 * Sends a power down block to the client.
	 * @throws IOException on failure
	 * @throws T1Exception on failure
	 */
	public synchronized void sendPowerDown () throws IOException, T1Exception
	{
			// Now put the block on the sendBuffer
			sendBuffer [BLOCKPROTOCOL_OFFSET_OPCODE] = BLOCKPROTOCOL_POWERDOWN;
			// Built the same way as the power-up frame, with only the opcode different.
			sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH] = (byte) (0);
			sendBuffer [BLOCKPROTOCOL_OFFSET_LENGTH + 1] = (byte) (0);
			
			// Compute the LRC
			sendBuffer [BLOCKPROTOCOL_OFFSET_MESSAGE + 0] = computeLRC (sendBuffer, 0, BLOCKPROTOCOL_HEADER_SIZE);
			
			// Now, send the block

			sendBlockProtocolMessage (BLOCKPROTOCOL_OVERHEAD_SIZE);
			
	}
	
	/**
	 * Tells whether a message of the given length, plus its LRC byte,
	 * fits in the receive buffer after the header.
	 * @param msgLen the message length taken from the header
	 * @return true if the message fits
	 */
	private boolean fitsReceiveBuffer (int msgLen) {
		// recvBuffer.length - 3 is 37, so msgLen can go up to 36.
		return msgLen >= 0 && msgLen + 1 <= recvBuffer.length - BLOCKPROTOCOL_HEADER_SIZE;
	}

	/**
	 * Compute the LRC value
	 * @param buffer the buffer from where to compute
	 * @param offset the offset where from the computing starts
	 * @param len the number of bytes to include
	 * @return the XOR of all included bytes.
	 */
	private byte computeLRC (byte [] buffer, int offset, int len) {
		byte lrcVal = 0x00;
		// With len 0 the result is 0x00.
		for (int i=0; i<len; i++)
			lrcVal = (byte)(lrcVal ^ buffer [offset + i]);
		return lrcVal;
	}
}
