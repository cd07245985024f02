package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ResourceBundle;

/**
 * Thread Class (abstraction of thread-for-block-receive).
 */
class T1BlockReader implements Runnable {
	/**
	 * The bundle is loaded when the class initializes; a missing bundle makes class loading fail.
	 */
	protected static ResourceBundle _messages = ResourceBundle
			.getBundle("com/sun/javacard/apduio/MessagesBundle");

	// Offsets within a received block protocol message
	// =============================================
	private static final int BLOCKPROTOCOL_OFFSET_OPCODE = 0;
	private static final int BLOCKPROTOCOL_OFFSET_LENGTH = 1;
	/**
	 * The message starts after the 1-byte opcode and 2-byte length.
	 */
	private static final int BLOCKPROTOCOL_OFFSET_MESSAGE = 3;

	// Header Size includes: 1 byte op code + 2 bytes length
	// ====================================================
	private static final int BLOCKPROTOCOL_HEADER_SIZE = 3;

	// Overhead Size includes: 3 bytes header + 1 byte checksum
	// ===============================================================
	private static final int BLOCKPROTOCOL_OVERHEAD_SIZE = 4;

	// flag to check readT1Thread completed its job
	// =============================================
	private boolean ready = false;

	// Input stream to call the read method of socket 'in'
	// ===================================================
	private InputStream in;

	// Reference to thread
	// ===================
	private Thread t;

	// Actual receive buffer
	// =====================
	private byte[] recvBuffer = new byte[40];

	// Length of the received response
	// ===============================
	private int recvLen;

	// IOException that occur
	// ======================
	private IOException exc;

	// First Time read activated?
	// ==========================
	private boolean firstTime = true;

	// Byte expected first on the power-up read
	// =============================================
	private static final int FIRST_BYTE_OF_POWERUP_IN_T1 = 0xf0;

	/**
	 * Constructor (Gets the Input Stream reference of the socket
	 */
	public T1BlockReader(Socket socket) throws IOException {
		// Get inputStream of Socket
		// ==========================
		socket.setTcpNoDelay(true);
		in = socket.getInputStream();

		// create and start new thread
		// ============================
		t = new Thread(this);
		// The thread starts reading at once, so the socket must already be connected.
		t.start();
	}

	/** Thread's run-method */
	public void run() {
		try {
			while (true) {
				// ===================================================
				synchronized (this) {
					try {
						// The reader holds off until the previous block has been taken by
						// readT1Block.
						while (ready)
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// On powerUp read, there is an extra START packet, so reading
					// that
					// =================================================================
					if (firstTime) {

						// The first frame after power-up carries an extra start byte ahead of the
						// usual header.
						recvLen = in.read(recvBuffer, 0, 1);

						// since it is in run() method, so we can't throw any
						// IOException. ====================================
						if (recvBuffer[0] != (byte) FIRST_BYTE_OF_POWERUP_IN_T1) {
							// should never occur
							String msg = "";
							msg = _messages.getString("cad.3");
							System.err.println(msg);
							// An unexpected first byte ends the whole JVM, since run() cannot
							// throw a checked exception.
							System.exit(1);
						}

						// if first-byte, correct, then read the rest 2-byte
						// length
						// =======================================================
						recvLen = CadDevice.readFully(in, recvBuffer, 1, 2);
						// Counts the start byte read above in the received length.
						recvLen++;
						firstTime = false;
					} else {
						// on firstTime false or can be reading subsequent
						// response PDU
						// =======================================================================
						recvLen = CadDevice.readFully(in, recvBuffer, 0, BLOCKPROTOCOL_HEADER_SIZE);
					}

					// The length field is big-endian; bytes 0x00 0x05 give 5.
					int opLen = ((recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH] & 0xFF) << 8)
							| (recvBuffer[BLOCKPROTOCOL_OFFSET_LENGTH + 1] & 0xFF);

					// The message plus its checksum byte must fit after the 3-byte header; with a
					// 40-byte buffer opLen may be at most 36.
					if (opLen + 1 > recvBuffer.length - BLOCKPROTOCOL_OFFSET_MESSAGE) {
						throw new IOException("Invalid block length: " + opLen);
					}

					// The message is read until all opLen + 1 bytes have arrived.
					recvLen += CadDevice.readFully(in, recvBuffer, BLOCKPROTOCOL_OFFSET_MESSAGE,
							opLen + 1);

					ready = true;
					notifyAll();
				}
			}
		} catch (IOException e) {
			// set recvLen to -1 if there is an exception (readT1Block will
			// rethrow it)
			// =============================================================================
			synchronized (this) {
				exc = e;
				recvLen = -1;
				// A waiting readT1Block is woken so it can rethrow the exception.
				ready = true;
				notifyAll();
			}
		}
	}

	/**
	 * When waiting is true the call does not block; it returns 0 if no block is ready.
	 */
	public int readT1Block(byte[] buffer, boolean waiting) throws IOException {

		if (!waiting) {
			synchronized (this) {
				while (!ready) {
					// Receive-Thread is not ready.
					// Wait for T1-Block to completely received
					// ===========================

					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		if (ready) {
			// A negative length means the reader thread has stopped with an exception, which is
			// rethrown to the caller.
			if (recvLen < 0) {
				throw exc;
			}
			synchronized (this) {
				// The buffer must hold recvLen bytes, up to 40.
				System.arraycopy(recvBuffer, 0, buffer, 0, recvLen);
				int len = recvLen;
				// Clearing ready and notifying lets the reader thread go on to the next block.
				ready = false;
				notifyAll();

				return len;
			}
		}

		return 0;
	}
}
