package com.sun.javacard.apduio;

/**
 * A command APDU and, once exchanged, its response: the header, Lc and the
 * data in, Le (the expected length before the exchange, the received length
 * after it), the data out and SW1 SW2.
 */
public class Apdu {

	/** CLA, INS, P1, P2 and P3. */
	public byte[] command = new byte[5];

	/** The command data, Lc bytes. */
	public byte[] dataIn;

	/** The response data, Le bytes after the exchange. */
	public byte[] dataOut;

	/** The status word of the response. */
	public byte[] sw1sw2 = new byte[2];

	/** The length of the command data. */
	public int Lc;

	/** The expected response length; after the exchange, the length received. */
	public int Le;

	/** The ISO case set by setCase, or 0 to derive it from Lc and Le. */
	private int apduCase;

	public Apdu() {
	}

	public byte[] getCommand() {
		return command;
	}

	public void setDataIn(byte[] dataIn) {
		// Lc becomes the whole array length; a null array throws here.
		setDataIn(dataIn, dataIn.length);
	}

	public void setDataIn(byte[] dataIn, int length) {
		this.dataIn = dataIn;
		// Only Lc changes; Le and any case set by setCase stay as they were.
		Lc = length;
	}

	/**
	 * Stores the response data; its length becomes Le.
	 */
	public void setDataOut(byte[] dataOut, int length) {
		this.dataOut = dataOut;
		Le = length;
	}

	public void setLe(int le) {
		Le = le;
	}

	public int getLe() {
		return Le;
	}

	/**
	 * The ISO 7816-3 case of the command: 1 (no data), 2 (Le), 3 (Lc and data),
	 * 4 (both) in short form; 5 (extended Le), 6 (extended Lc), 7 (both
	 * extended). Unless setCase gave it, it follows from Lc and Le: extended
	 * once Lc passes 255 or Le passes 256.
	 */
	public int getCase() {
		if (apduCase != 0)
			return apduCase;
		// For example, Lc 0 with Le 256 gives case 2, Lc 0 with Le 257 gives case 5, and Lc 256
		// with Le 0 gives case 6.
		if (Lc == 0)
			return Le == 0 ? 1 : (Le <= 256 ? 2 : 5);
		if (Le == 0)
			return Lc <= 255 ? 3 : 6;
		return (Lc <= 255 && Le <= 256) ? 4 : 7;
	}

	/**
	 * Sets the case from the command as raw bytes: CLA INS P1 P2, then Lc
	 * (one byte, or 0 and two bytes) with the data, then Le (one byte, two
	 * after an extended Lc, or 0 and two bytes alone).
	 */
	public void setCase(byte[] capdu) {
		int len = capdu.length;
		// Cleared first, so a length that matches no case leaves 0, and getCase derives the case
		// from Lc and Le again.
		apduCase = 0;
		if (len == 4) {
			apduCase = 1;
		} else if (len == 5) {
			apduCase = 2;
		} else if (capdu[4] != 0) {
			int lc = capdu[4] & 0xFF;
			if (len == 5 + lc)
				apduCase = 3;
			else if (len == 6 + lc)
				apduCase = 4;
		} else if (len == 7) {
			// Seven bytes with a zero fifth byte means 0 followed by a two-byte Le.
			apduCase = 5;
		} else {
			// Extended Lc in bytes 5 and 6; the command is 7 + lc bytes long, or 9 + lc with the
			// two-byte Le.
			int lc = ((capdu[5] & 0xFF) << 8) | (capdu[6] & 0xFF);
			if (len == 7 + lc)
				apduCase = 6;
			else if (len == 9 + lc)
				apduCase = 7;
		}
	}

	/**
	 * The whole exchange: CLA INS P1 P2, Lc (one byte), the Lc bytes of data
	 * in, Le (one byte), then the response as the card sent it, the Le bytes
	 * of data and SW1 SW2. The response is the last Le + 2 bytes; it starts
	 * after Lc + 6 bytes.
	 */
	public byte[] getResponseApduBytes() {
		// Lc 2 with Le 3 gives 2 + 6 + 3 + 2 = 13 bytes. Lc and Le are each written as a single
		// byte, so above 255 only their low byte appears.
		byte[] response = new byte[Lc + 6 + Le + 2];
		System.arraycopy(command, 0, response, 0, 4);
		response[4] = (byte) Lc;
		if (Lc > 0)
			System.arraycopy(dataIn, 0, response, 5, Lc);
		response[Lc + 5] = (byte) Le;
		if (Le > 0)
			System.arraycopy(dataOut, 0, response, Lc + 6, Le);
		response[Lc + 6 + Le] = sw1sw2[0];
		response[Lc + 7 + Le] = sw1sw2[1];
		return response;
	}

	/**
	 * The logical channel named by the CLA: 0-3 in its low two bits, or 4-19
	 * when bit 0x40 is set.
	 */
	public byte getChannelInfo() {
		// CLA 0x45 gives channel 9, and CLA 0x02 gives channel 2.
		if ((command[0] & 0x40) != 0)
			return (byte) (4 + (command[0] & 0x0F));
		return (byte) (command[0] & 0x03);
	}

	/**
	 * The inter-industry CLA for the logical channel: 0-3 in the low two bits,
	 * 4-19 as 0x40 plus (channel - 4).
	 */
	public byte makeISOInterIndustryCLA(byte channel) {
		if (channel < 4)
			return channel;
		// Channel 9 gives 0x45; for 0-19 this is the inverse of getChannelInfo.
		return (byte) (0x40 | (channel - 4));
	}

	/**
	 * The line the APDU tool logs: the header, Lc and the data in, Le and the
	 * data out, SW1 SW2, each byte in hex, e.g.
	 * <code>CLA: 80, INS: ca, P1: 00, P2: 00, Lc: 00, Le: 02, 01, 02, SW1: 90, SW2: 00</code>.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CLA: ").append(hex(command[0]));
		sb.append(", INS: ").append(hex(command[1]));
		sb.append(", P1: ").append(hex(command[2]));
		sb.append(", P2: ").append(hex(command[3]));
		sb.append(", Lc: ").append(hexLength(Lc));
		// Reads Lc bytes of dataIn; the response bytes are skipped while dataOut is null.
		for (int i = 0; i < Lc; i++)
			sb.append(", ").append(hex(dataIn[i]));
		sb.append(", Le: ").append(hexLength(Le));
		if (dataOut != null)
			for (int i = 0; i < Le; i++)
				sb.append(", ").append(hex(dataOut[i]));
		sb.append(", SW1: ").append(hex(sw1sw2[0]));
		sb.append(", SW2: ").append(hex(sw1sw2[1]));
		return sb.toString();
	}

	private static String hex(byte b) {
		return "" + Character.forDigit((b >> 4) & 0xF, 16) + Character.forDigit(b & 0xF, 16);
	}

	private static String hexLength(int n) {
		// Lengths above 255 print as four hex digits, so 256 prints as 0100.
		return n > 0xFF ? hex((byte) (n >> 8)) + hex((byte) n) : hex((byte) n);
	}
}
