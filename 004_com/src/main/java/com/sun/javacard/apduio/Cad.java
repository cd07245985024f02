package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

public class Cad {
	//***********************************
	// Static Variables
	//***********************************

	// The bundle containing the localized message strings for this package.
	protected static ResourceBundle _messages 
	= ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

	//***********************************
	// Variables
	//***********************************

	/** The input stream from which to read data from the smart card. */
	protected InputStream in;

	/** The output stream to which data can be written to the smart card. */
	protected OutputStream out;

	/** 
	 * Set to true if the debugging messages should be written to 
	 * System.out.
	 */
	private boolean debug = false;

	//***********************************
	// Public Methods
	//***********************************

	/**
	 * Creates a Java Card Access Device (CAD) using a streams opened on a 
	 * Java Card.
	 */
	public Cad(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;

		// Bit 0 of the apduIODebug system property turns on tracing of every frame to System.out.
		int dbgLevel = Integer.getInteger("apduIODebug", 0).intValue();
		if ((dbgLevel & 1) == 1)
			debug = true;
	}

	/**
	 * Closes the streams to the device.
	 */
	public void close() throws IOException {
		in.close();
		in = null;

		// Flushing before close sends any buffered bytes before the stream is released.
		out.flush();
		out.close();
		out = null;
	}

	/**
	 * Receives a TLP224 message and stores it in the specified message.
	 * @param msg Specifies the message to contain the received message.
	 * @exception IOException Thrown if a device I/O error occurs.
	 */
	synchronized public void receiveTLP224Message(TLP224Message msg) throws IOException, TLP224Exception {
		int i, higher, lower, tmp;
		boolean overrun, xmitError;
		byte[] msgData;
		int tries = 0;

		// The post-increment allows six attempts (tries 0 through 5) before TLP224Exception(1) is
		// thrown.
		while (tries++ <= 5) {
			overrun = xmitError = false;
			tmp = 0;

			// Bytes are decoded straight into the message's own array, so a bad frame can leave
			// partial data in it.
			msgData = msg.getData(); // Get actual array, not copy!
			// Read all the bytes and remove the hex characters
			for (i = 0; ; i++) {
				// Each byte arrives as two hex characters and the frame ends with the value 3. End
				// of stream mid-frame throws EOFException instead of retrying.
				higher = in.read();
				if (higher == 3)
					break;
				else if (higher == -1)
					throw new EOFException();
				// Maps ASCII hex to a nibble: '0'-'9' minus 48 gives 0-9, 'A'-'F' minus 55 gives
				// 10-15. Lowercase letters and other characters fall outside 0-15 and mark a
				// transmission error.
				if ((higher -= 48) > 9)
					higher -= 7;
				if (higher < 0 || higher > 15)
					xmitError = true;

				lower = in.read();
				// A terminator in the low position leaves an odd number of hex characters, so the
				// frame is treated as corrupt.
				if (lower == 3) {
					xmitError = true;
					break;
				} 
				else if (lower == -1)
					throw new EOFException();
				if ((lower -= 48) > 9)
					lower -= 7;
				if (lower < 0 || lower > 15)
					xmitError = true;
				// After an error, reading continues up to the terminator so the next retry starts
				// on a frame boundary.
				if (!overrun && !xmitError) {
					try {
						msgData[tmp++] = (byte) ((higher << 4) | lower);
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						overrun = true;
					}
				}
			}

			// Was there a port overrun?
			if (overrun && !xmitError) {
				if (debug) {
					System.out.println(_messages.getString("cad.2"));
					System.out.flush();
				}
				// An overlong frame is answered with status 0x12 rather than with the generic
				// transmission-error frame.
				statusResponse(0x12);
				continue;
			} else if (xmitError || i == 0) {
				if (debug) {
					System.out.println(_messages.getString("cad.1"));
					System.out.flush();
				}
				transmissionError();
				continue;
			} else {
				// We read the messge OK, display it is we are debugging
				msg.setLength(i);
				if (debug) {
					System.out.println("<-- " + msg);
					System.out.flush();
				}
				// Everything looks good,
				// check the checksum,
				// check the length, and
				// check the function code.

				// Check the checksum
				if (msgData[i - 1] != (byte) msg.computeLRC(i - 1)) {
					transmissionError();
					continue;
				}

				// Check the length
				if (msgData[1] != (byte) (i - 3)) {
					transmissionError();
					continue;
				}

				// Check the function code
				if (msgData[0] != (byte) 0x60 && msgData[0] != (byte) 0xE0) {
					statusResponse(0x09);
					continue;
				}

				// If we're still going, the message was OK
				return;
			}

		}

		// We sent a bad message too many times, bail...
		throw new TLP224Exception(1);
	}

	/**
	 * Sends a TLP224 message.
	 * @param msg Specifies the message to send.
	 * @exception IOException Thrown if a device I/O error occurs.
	 */
	public void sendTLP224Message(TLP224Message msg) throws IOException {
		int i,nibble;
		byte[] msgData;

		if (debug) {
			System.out.println("--> " + msg);
			System.out.flush();
		}
		// Write a bunch of bytes and add the hex characters
		msgData = msg.getData(); // Get actual array, not copy!
		for (i = 0; i < msg.getLength(); i++) {
			// Each byte is written as two uppercase hex characters, high nibble first. For example
			// 0x4D is sent as '4' (52) then 'D' (68), and the value 3 ends the frame.
			nibble = (msgData[i] >> 4) & 0xF;
			if (nibble < 10)
				nibble += 48;
			else
				nibble += 55;
			out.write(nibble);
			nibble = msgData[i] & 0xF;
			if (nibble < 10)
				nibble += 48;
			else
				nibble += 55;
			out.write(nibble);

		}
		out.write(3);
		out.flush();
	}

	/**
	 * Sends a status response to the smart card.
	 */
	void statusResponse(int statusCode) throws IOException {
		// Frame layout: 0x60, a length of 1, the status byte, then the LRC of the first three
		// bytes.
		TLP224Message msg = new TLP224Message(new byte[4]);
		byte[] msgData = msg.getData();
		msgData[0] = 0x60;
		msgData[1] = (byte) 1;
		msgData[2] = (byte) statusCode;
		msgData[3] = (byte) msg.computeLRC(3);
		msg.setLength(4);
		sendTLP224Message(msg);
	}


	/**
	 * Sends a frame with code 0xE0 and no payload, asking the other side to resend.
	 */
	private void transmissionError() throws IOException {
		TLP224Message msg = new TLP224Message(new byte[3]);
		byte[] msgData = msg.getData();
		msgData[0] = (byte) 0xE0;
		msgData[1] = (byte) 0;
		msgData[2] = (byte) msg.computeLRC(2);
		msg.setLength(3);
		sendTLP224Message(msg);
	}
}
