package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client side of the T=0 (TLP224) link: powers the card up and down and exchanges APDUs through a
 * {@link ClientT0Protocol}.
 */
public class CadT0Client extends CadT0 implements CadClientInterface {
	//***********************************
	// Variables
	//***********************************

	/**
	 * The buffer in which to store the messages that will be sent
	 * to the smart card.
	 */
	protected TLP224Message commandMsg;

	/**
	 * The buffer in which to place messages as they are read from 
	 * the smart card.
	 */
	protected TLP224Message responseMsg;

	/**
	 * The protocols 
	 */
	protected ClientProtocol protocol;

	//***********************************
	// Public Methods
	//***********************************

	/**
	 * Creates a device using the specified streams.
	 */
	public CadT0Client(InputStream in, OutputStream out) {
		super(in, out);
		// Capacity of 258 holds the largest frame: 249 data bytes, the 9 bytes of isoIn framing,
		// and room for response headers.
		commandMsg = new TLP224Message(new byte[258]);
		responseMsg = new TLP224Message(new byte[258]);
	}

	/**
	 * Exchanges an APDU with the smart card.
	 */
	public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException {
		if (protocol == null)
			throw new TLP224Exception(0x15);
		protocol.exchangeApdu(apdu);
	}

	/**
	 * Powers down the smart card; the T=0 link has one slot, so disconnectSlot changes nothing.
	 */
	public void powerDown(boolean disconnectSlot) throws IOException, TLP224Exception {
		powerDown();
	}

	/**
	 * Powers down the smart card.
	 */
	public void powerDown() throws IOException, TLP224Exception {
		byte[] msgData;
		// Command and response buffers are shared, so every exchange holds the commandMsg lock
		// from building the command until the response is parsed.
		synchronized (commandMsg) {
			// Build the command
			msgData = commandMsg.getData();
			// Frame layout: 0x60, then a length counting the bytes up to the LRC (here only 0x4D),
			// then the LRC at index 3.
			msgData[0] = 0x60;
			msgData[1] = (byte) 1;
			msgData[2] = (byte) 0x4D;
			msgData[3] = (byte) commandMsg.computeLRC(3);
			commandMsg.setLength(4);

			// Send the command
			sendTLP224Message(commandMsg);

			// Receive the response
			receiveTLP224Message(responseMsg);
			msgData = responseMsg.getData();
			// The response status sits at index 2. Any nonzero status throws before the protocol
			// is cleared, so the protocol stays as it was.
			if (msgData[2] != 0x00) {
				throw new TLP224Exception(msgData[2] & 255);
			}
		}
		// Clearing the protocol makes exchangeApdu fail with 0x15 until powerUp runs again.
		protocol = null;
	}

	/**
	 * Powers up the smart card and returns the ATR.
	 */
	public byte[] powerUp() throws IOException, TLP224Exception {
		byte[] atr = null;
		byte[] msgData;
		synchronized (commandMsg) {
			// Build the command
			msgData = commandMsg.getData();
			msgData[0] = 0x60;
			msgData[1] = (byte) 4;
			msgData[2] = (byte) 0x6E;
			msgData[3] = (byte) 0;
			msgData[4] = (byte) 0;
			msgData[5] = (byte) 0;
			msgData[6] = (byte) commandMsg.computeLRC(6);
			// Seven bytes: 0x60, length 4, 0x6E, three zeros, then the LRC.
			commandMsg.setLength(7);

			// Send it
			sendTLP224Message(commandMsg);

			// Receive the response
			receiveTLP224Message(responseMsg);
			msgData = responseMsg.getData();

			// If the status is 0, then the response contains an ATR
			if (msgData[2] == 0x00) {
				// On success, byte 5 holds the ATR length and the ATR starts at byte 6. The length
				// is a signed byte, so a value above 127 becomes negative here.
				atr = new byte[msgData[5]];
				System.arraycopy(msgData, 6, atr, 0, msgData[5]);
			} 
			// Otherwise there may still be an ATR but only after another read
			else if (msgData[2] == (byte) 0xF7) {

				// Send a receive command
				sendTLP224Message(commandMsg);

				// Receive the response
				receiveTLP224Message(responseMsg);

				// If it was OK...
				if (msgData[2] == 0x00) {
					// The second response uses the same ATR layout: the length at index 5, the ATR
					// from index 6.
					atr = new byte[msgData[5]];
					System.arraycopy(msgData, 6, atr, 0, msgData[5]);
				} 
				// Some other problem
				else {
					throw new TLP224Exception(msgData[2] & 255);
				}
			} 
			// There was some other error
			else {
				// Any status other than 0 or 0xF7 fails the power up and leaves the protocol as it
				// was.
				throw new TLP224Exception(msgData[2] & 255);
			}
		}
		// A protocol is set only after an ATR has been received, so APDUs can be exchanged only
		// after a successful powerUp.
		protocol = new ClientT0Protocol(this);
		return atr;
	}

        /**
         * Sends a command with length data bytes and stores SW1 SW2. Returns the status byte of
         * the response frame (index 2) as 0-255, and the caller judges that status.
         */
        int isoIn(byte[] command, byte[] dataIn, int length, byte[] sw1sw2)
                        throws IOException, TLP224Exception {

                byte[] msgData;
                int status;

                // 249 bytes plus the 9 framing bytes fill the 258-byte buffer exactly.
                if (length > 249)
                        throw new TLP224Exception(0x12);

                // Uses the same lock as powerUp and powerDown, so frames from different threads
                // never mix in the shared buffers.
                synchronized (commandMsg) {
                        msgData = commandMsg.getData();
                        msgData[0] = 0x60;
                        // The length field covers the command code, the 4 header bytes, P3 and the
                        // data: length + 6.
                        msgData[1] = (byte) (length+6);
                        msgData[2] = (byte) 0xDA;
                        // CLA INS P1 P2 go at indexes 3-6, and P3, the data length, goes at index
                        // 7.
                        System.arraycopy(command, 0, msgData, 3, 4);
                        msgData[7] = (byte) length;
                        if (length > 0)
                                System.arraycopy(dataIn, 0, msgData, 8, length);
                        // The LRC follows the data. With length 0 it sits at index 8, and the
                        // frame is 9 bytes long.
                        msgData[length + 8] = (byte) commandMsg.computeLRC(length+8);
                        // With 10 data bytes, the length field is 16, the LRC sits at index 18,
                        // and the frame is 19 bytes long.
                        commandMsg.setLength(length+9);

                        // Send the command APDU
                        sendTLP224Message(commandMsg);

                        // Receive the response message
                        receiveTLP224Message(responseMsg);
                        msgData = responseMsg.getData();

                        // Return the status of processing the command
                        sw1sw2[0] = msgData[3];
                        sw1sw2[1] = msgData[4];
                        // Returned unsigned; SW1 SW2 above are taken from bytes 3 and 4 even when
                        // the status is nonzero.
                        status = msgData[2] & 255;
                }
                return status;
        }


        /**
         * Asks for lengths[0] response bytes. lengths[1] gets the count received, dataOut gets the
         * data and sw1sw2 the status word, so lengths needs two elements.
         */
        int isoOut(byte[] command, byte[] dataOut, int[] lengths, byte[] sw1sw2)
                throws IOException, TLP224Exception {
                
                byte[] msgData;
                int length = lengths[0];    // Expected number of bytes.
                int lengthout;
                int status;
                // The expected length has the same 249-byte limit as the data in isoIn.
                if (length > 249)
                        throw new TLP224Exception(0x12);

                synchronized (commandMsg) {
                        // Build the command
                        msgData = commandMsg.getData();
                        msgData[0] = 0x60;
                        // Length 6 covers 0xDB, the four header bytes and P3, the expected length;
                        // no data follows.
                        msgData[1] = 6;
                        msgData[2] = (byte) 0xDB;
                        System.arraycopy(command, 0, msgData, 3, 4);
                        msgData[7] = (byte) length;
                        msgData[8] = (byte) commandMsg.computeLRC(8);
                        // The frame is 9 bytes long, with the LRC at index 8.
                        commandMsg.setLength(9);

                        // Send the command APDU
                        sendTLP224Message(commandMsg);

                        // Receive the response message
                        receiveTLP224Message(responseMsg);
                        msgData = responseMsg.getData();

                        // Return the status of processing the command
                        if (msgData[1] == 3) {
                            // A frame length of 3 (status, SW1, SW2) means no data came back.
                            sw1sw2[0] = msgData[3];
                            sw1sw2[1] = msgData[4];
                            lengths[1] = 0;     // no data out;
                        } else  {
                            // The response data starts at byte 3 and is followed by SW1 SW2. Frame
                            // length minus 6 accounts for the code, length, status, the two SW
                            // bytes and the LRC.
                            lengthout = responseMsg.getLength() - 6;
                            // The received count, not lengths[0], decides how much is copied. With
                            // 4 data bytes the frame is 10 bytes long, lengthout is 4, and SW1 SW2
                            // sit at indexes 7 and 8.
                            System.arraycopy(msgData, 3, dataOut, 0, lengthout);
                            sw1sw2[0] = msgData[3+lengthout];
                            sw1sw2[1] = msgData[3+lengthout+1];
                            lengths[1] = lengthout;
                        }
                        // The status is returned unsigned, as 0-255.
                        status = msgData[2] & 255;
                }
                return status;
        }

}
