package com.sun.javacard.apduio;

import com.sun.javacard.jpcsclite.APDU;
import com.sun.javacard.jpcsclite.Card;
import com.sun.javacard.jpcsclite.ConnectionType;
import com.sun.javacard.jpcsclite.PCSCException;
import com.sun.javacard.jpcsclite.PCSCLite;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

/**
 * A Card Acceptance Device reached over a pair of streams: the base of the
 * T=0 ({@link CadT0}) and T=1 ({@link CadT1}) devices, and the factory of the
 * client side.
 */
public abstract class CadDevice {

	// The bundle containing the localized message strings for this package.
	protected static ResourceBundle _messages
	= ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

	/** The transport protocol: 0 for T=0, 1 for T=1. */
	protected byte protocolType;

	/** The input stream from which to read data from the smart card. */
	protected InputStream in;

	/** The output stream to which data can be written to the smart card. */
	protected OutputStream out;

	/** Set to true if the debugging messages should be written to System.out. */
	protected boolean debug = false;

	public CadDevice(byte protocolType, InputStream in, OutputStream out) {
		this.protocolType = protocolType;
		this.in = in;
		this.out = out;

		// Bit 0 of the apduIODebug system property turns on tracing of every frame to System.out.
		int dbgLevel = Integer.getInteger("apduIODebug", 0).intValue();
		if ((dbgLevel & 1) == 1)
			debug = true;
	}

	/**
	 * Reads exactly len bytes from the input stream into the buffer.
	 * @param in the stream to read
	 * @param buf the buffer to fill
	 * @param off the offset where to start
	 * @param len the number of bytes to read
	 * @return the number of bytes read, always len
	 * @throws IOException on failure or end of stream
	 */
	static int readFully (InputStream in, byte [] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// read may return fewer bytes than asked, so the loop goes on until len bytes are in;
			// a len of 0 reads nothing.
			int n = in.read (buf, off + total, len - total);
			if (n < 0)
				throw new EOFException ();
			total += n;
		}
		return total;
	}

	/**
	 * Returns the client of the given protocol (0: T=0, 1: T=1) over the streams.
	 */
	public static CadClientInterface getCadClientInstance(byte protocolType, InputStream in, OutputStream out) {
		switch (protocolType) {
		case 0:
			return new CadT0Client(in, out);
		case 1:
			return new CadT1Client(in, out);
		default:
			throw new IllegalArgumentException("protocol " + protocolType);
		}
	}

	/**
	 * Returns a client of the card in the given PC/SC reader (its index in the
	 * reader list), through the jpcsclite binding and its native library.
	 */
	public static CadClientInterface getPCSCClientInstance(int reader) throws IOException {
		try {
			ConnectionType connection = new ConnectionType();
			connection.establishContext(PCSCLite.SCOPE_USER, null, null);
			String[] readers = connection.getReaders();
			// The index is checked against the reader list as it stands when this runs.
			if (reader < 0 || reader >= readers.length)
				throw new IOException("PC/SC reader " + reader + " not found");
			return new PCSCClient(connection, readers[reader]);
		} catch (PCSCException e) {
			// PCSCException is turned into IOException carrying only its message, so callers
			// handle only IOException.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * A card in a PC/SC reader; the reader handles the transport protocol.
	 */
	private static class PCSCClient implements CadClientInterface {
		private final ConnectionType connection;
		private final String readerName;
		private Card card;

		PCSCClient(ConnectionType connection, String readerName) {
			this.connection = connection;
			this.readerName = readerName;
		}

		public byte[] powerUp() throws IOException {
			try {
				// SHARE_EXCLUSIVE keeps other applications off the card until powerDown
				// disconnects; PROTOCOL_ANY lets the reader choose T=0 or T=1.
				card = connection.connect(readerName, PCSCLite.SHARE_EXCLUSIVE, PCSCLite.PROTOCOL_ANY);
				return card.getStatus().getrgbAtr();
			} catch (PCSCException e) {
				throw new IOException(e.getMessage());
			}
		}

		public void powerDown(boolean disconnectSlot) throws IOException {
			// Powering down before powerUp, or twice in a row, does nothing.
			if (card == null)
				return;
			try {
				// The card is unpowered whether or not disconnectSlot is set.
				card.Disconnect(PCSCLite.UNPOWER_CARD);
			} catch (PCSCException e) {
				throw new IOException(e.getMessage());
			}
			// Cleared only after a successful disconnect; if Disconnect throws, card stays set and
			// a later powerDown tries again.
			card = null;
		}

		public void powerDown() throws IOException {
			powerDown(true);
		}

		public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException {
			if (card == null)
				throw new TLP224Exception(TLP224Message.STATUS_CARD_TURNED_OFF);
			// The command as ISO 7816-4 bytes: the header, Lc and data, Le; extended forms for cases 5 to 7.
			int c = apdu.getCase();
			ByteArrayOutputStream cmd = new ByteArrayOutputStream();
			cmd.write(apdu.command, 0, 4);
			if (apdu.Lc > 0) {
				// Extended Lc is a 0 byte followed by Lc in two bytes, so Lc 300 gives 00 01 2C.
				// write(int) keeps only the low 8 bits.
				if (c > 4) {
					cmd.write(0);
					cmd.write(apdu.Lc >> 8);
				}
				cmd.write(apdu.Lc);
				cmd.write(apdu.dataIn, 0, apdu.Lc);
			}
			// Case 7 has no 0 before Le, because the extended Lc already began with one.
			if (c == 2 || c == 4) {
				// Le 256 is written as 0, the short-form code for 256.
				cmd.write(apdu.Le);
			} else if (c == 5 || c == 7) {
				if (c == 5)
					cmd.write(0);
				cmd.write(apdu.Le >> 8);
				cmd.write(apdu.Le);
			}
			byte[] bytes = cmd.toByteArray();
			byte[] response = card.Transmit(new APDU(bytes, bytes.length));
			// The last two bytes are SW1 SW2; a response shorter than two bytes has no status
			// word.
			if (response == null || response.length < 2)
				throw new IOException("PC/SC: no status word");
			int len = response.length - 2;
			byte[] data = new byte[len];
			System.arraycopy(response, 0, data, 0, len);
			apdu.sw1sw2[0] = response[len];
			apdu.sw1sw2[1] = response[len + 1];
			// Le now holds the received length, which may differ from the length requested.
			apdu.setDataOut(data, len);
		}
	}
}
