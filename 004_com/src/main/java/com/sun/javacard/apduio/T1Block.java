package com.sun.javacard.apduio;

/**
 * This class represents a T=1 block.
 */
public class T1Block {
	/**
	 * First byte of the block, node address.
	 */
	byte t1NAD;
	/**
	 * Second byte of the block, PCB.
	 */
	byte t1PCB;
	/**
	 * Third byte of the header, length.
	 */
	short t1LEN;
	/**
	 * Array containing data. Length of array is set to max T=1 possible size.
	 */
	byte[] t1INF = new byte[MAX_INF_SIZE];
	/**
	 * Epilog of block, XOR checksum.
	 */
	byte t1LRC;
	/**
	 * Maximum information field size.
	 */
	static final int MAX_INF_SIZE = 32;
	/**
	 * Overhead of each block, in bytes (NAD + PCB + LEN + LRC)
	 */
	static final int BLOCK_OVERHEAD_SIZE = 4;
	/**
	 * NULL address constant
	 */
	public static final byte NULL_ADDRESS = (byte) 0x0;
	/**
	 * SBLOCK RESYNC_REQ PCB
	 */
	public static final byte S_RESYNC_REQ = (byte) 0xC0;
	/**
	 * SBLOCK RESYNC_RES PCB
	 */
	public static final byte S_RESYNC_RES = (byte) 0xE0;
	/**
	 * SBLOCK IFS_REQ PCB
	 */
	public static final byte S_IFS_REQ = (byte) 0xC1;
	/**
	 * SBLOCK IFS_RES PCB
	 */
	public static final byte S_IFS_RES = (byte) 0xE1;
	/**
	 * SBLOCK ABORT_REQ PCB
	 */
	public static final byte S_ABORT_REQ = (byte) 0xC2;
	/**
	 * SBLOCK ABORT_RES PCB
	 */
	public static final byte S_ABORT_RES = (byte) 0xE2;
	/**
	 * SBLOCK WTX_REQ PCB
	 */
	public static final byte S_WTX_REQ = (byte) 0xC3;
	/**
	 * SBLOCK WTX_RES PCB
	 */
	public static final byte S_WTX_RES = (byte) 0xE3;

	/**
	 * Value of I block type
	 */
	static final byte TYPE_IBLOCK = (byte) 0x00;
	/**
	 * Value of R block type
	 */
	static final byte TYPE_RBLOCK = (byte) 0x80;
	/**
	 * Value of S block type
	 */
	static final byte TYPE_SBLOCK = (byte) 0xC0;
	/**
	 * Mask for sequence bit in I-block PCB
	 */
	static final byte SEQUENCE_MASK = (byte) 0x40;
	/**
	 * Mask for chaining bit in I-block PCB
	 */
	static final byte CHAINING_MASK = (byte) 0x20;
	/**
	 * Mask for block type in PCB byte
	 */
	static final byte BLOCK_MASK = (byte) 0xC0;
	/**
	 * Mask for checking I-block bit in PCB
	 */
	static final byte IBLOCK_MASK = (byte) 0x80;
	/**
	 * Mask to check sequence bit in R block
	 */
	static final byte RECV_MASK = (byte) 0x10;
	/**
	 * Mask to check parity error bit in R block
	 */
	static final byte PARITY_MASK = (byte) 0x01;
	/**
	 * Mask to check other error bit in R block
	 */
	static final byte ERROR_MASK = (byte) 0x02;
	/**
	 * Card address in each T=1 block
	 */
	static final byte CARD_ADDR = (byte) 2;
	/**
	 * Terminal address in each T=1 block
	 */
	static final byte HOST_ADDR = (byte) 1;

	/**
	 * Offset of Node address in a T=1 block
	 */
	static final int OFFSET_NAD = 0;
	/**
	 * Offset of PCB field in T=1 block
	 */
	static final int OFFSET_PCB = 1;
	/**
	 * Offset of Len field in T=1 block
	 */
	static final int OFFSET_LEN = 2;
	/**
	 * Offset of data field in T=1 block
	 */
	static final int OFFSET_INF = 3;

	/**
	 * Sets the information part of the block to an I-block.
	 *
	 * @param dstAddr
	 *            Destination address
	 * @param srcAddr
	 *            Sender's address
	 * @param sequence
	 *            sequence number of the block
	 * @param last
	 *            Set if this block is last one
	 * @param inf
	 *            information byte
	 * @param length
	 *            length of the information
	 */
	public void setIBlock(byte dstAddr, byte srcAddr, boolean sequence,
			boolean last, byte[] inf, int length) throws T1Exception {
		// Delegates with offset 0, so inf must hold at least length bytes from its start.
		setIBlock(dstAddr, srcAddr, sequence, last, inf, 0, length);

	}

	/**
	 * Sets the information part of the block to an I-block.
	 *
	 * @param dstAddr
	 *            Destination address
	 * @param srcAddr
	 *            Sender's address
	 * @param sequence
	 *            sequence number of the block
	 * @param last
	 *            Set if this block is last one
	 * @param buffer
	 *            information byte
	 * @param offset
	 *            offset to get info bytes
	 * @param length
	 *            length of the information
	 */
	public void setIBlock(byte dstAddr, byte srcAddr, boolean sequence,
			boolean last, byte[] buffer, int offset, int length)
			throws T1Exception {
		// The length bound is checked before any field is touched, so a rejected call leaves the
		// previous block contents intact.
		if (length > MAX_INF_SIZE || length < 0)
			throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
		// The sender address goes in the high nibble and the destination in the low one; with
		// HOST_ADDR 1 and CARD_ADDR 2, host to card gives NAD 0x12. Addresses above 15 would spill
		// into the other nibble.
		t1NAD = (byte) ((srcAddr << 4) | dstAddr);
		t1PCB = TYPE_IBLOCK;
		if (sequence)
			t1PCB |= SEQUENCE_MASK;
		// The chaining bit is set when more blocks follow, so a false last marks the block as
		// chained.
		if (!last)
			t1PCB |= CHAINING_MASK;
		t1LEN = (short) length;
		// If the copy fails, the header fields are already overwritten while t1LRC still holds the
		// old checksum.
		try {
			// A zero length skips the copy, so buffer may be null for an empty I-block.
			if (length > 0)
				System.arraycopy(buffer, offset, t1INF, 0, length);
		} catch (Exception e) {
			throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
		}
		// The LRC is computed last because it covers the NAD, PCB, LEN and INF just set.
		t1LRC = computeLRC();
	}

	/**
	 * Constructs an R-Block i.e. with Ignored data field
	 *
	 * @param dstAddr
	 *            Destination address
	 * @param srcAddr
	 *            Sender's address
	 * @param sequence
	 *            sequence number of the block
	 */
	public void setRBlock(byte dstAddr, byte srcAddr, boolean sequence)
			throws T1Exception {
		// An R-block carries no information field, so LEN is 0 and the LRC covers only NAD, PCB
		// and LEN.
		t1NAD = (byte) ((srcAddr << 4) | dstAddr);
		t1PCB = TYPE_RBLOCK;
		if (sequence)
			t1PCB |= RECV_MASK;
		t1LEN = 0;
		t1LRC = computeLRC();
	}

	/**
	 * Sets an S-Block of the specified type.
	 *
	 * @param dstAddr
	 *            Destination address
	 * @param srcAddr
	 *            Sender's address
	 * @param type
	 *            type of S-block i.e. RESYN_REQ, IFS_REQ etc.
	 * @param value
	 *            Optional value required by type (e.g. IFS parameter))
	 */
	public void setSBlock(byte dstAddr, byte srcAddr, int type, int value)
			throws T1Exception {
		t1NAD = (byte) ((srcAddr << 4) | dstAddr);
		t1PCB = TYPE_SBLOCK;
		// The S_ constants already include the 0xC0 type bits, so the OR leaves the PCB equal to
		// type.
		t1PCB |= type;
		// The case values are bytes widened to negative ints, such as 0xC0 becoming -64, so
		// callers must pass the constant itself and not an unsigned value like 0xC0.
		switch (type) {
		case S_RESYNC_REQ:
		case S_ABORT_REQ:
		case S_RESYNC_RES:
		case S_ABORT_RES:
			t1LEN = 0;
			break;
		case S_IFS_REQ:
		case S_WTX_REQ:
		case S_IFS_RES:
		case S_WTX_RES:
			t1LEN = 1;
			// Only the low 8 bits of value are kept; 300 would be sent as 44.
			t1INF[0] = (byte) value;
			break;
		default:
			// The NAD and PCB have already been changed when this is thrown.
			throw new T1Exception(T1Exception.T1_FUNCTION_NOT_SUPPORTED);
		}
		t1LRC = computeLRC();
	}

	/** compute the LRC for inf buffer */
	byte computeLRC() {
		byte lrc = 0;
		lrc ^= t1NAD;
		lrc ^= t1PCB;
		lrc ^= t1LEN;
		// Only the first t1LEN bytes of t1INF count; bytes beyond them left from earlier blocks
		// are ignored.
		for (int i = 0; i < t1LEN; i++)
			lrc ^= t1INF[i];
		return lrc;
	}

	/**
	 * Prepares the final block for transmission.
	 *
	 * @return the byte array representation of the block.
	 */
	public byte[] toByteArray() {
		// The array is the information length plus the four overhead bytes; for example a 5-byte
		// INF gives a 9-byte frame.
		byte[] returnBuffer = new byte[t1LEN + BLOCK_OVERHEAD_SIZE];
		returnBuffer[OFFSET_NAD] = t1NAD;
		returnBuffer[OFFSET_PCB] = t1PCB;
		returnBuffer[OFFSET_LEN] = (byte) t1LEN;
		System.arraycopy(t1INF, 0, returnBuffer, OFFSET_INF, t1LEN);
		// The LRC trails the information field, so its position moves with t1LEN.
		returnBuffer[OFFSET_INF + t1LEN] = t1LRC;
		return returnBuffer;
	}

	/**
	 * Reads a block from buffer.
	 *
	 * @param inBuf
	 *            Input buffer
	 * @param offset
	 *            offset of block in the buffer
	 * @param length
	 *            length of the typical full block otherwise
	 *            exception is thrown.
	 *
	 * @return the block read from the buffer.
	 */
	public static T1Block readBlock(byte[] inBuf, int offset, int length)
			throws T1Exception {
		T1Block inBlock = new T1Block();
		inBlock.readBlockInstance(inBuf, offset, length);
		// readBlockInstance has already checked the LRC, so this second check cannot fail on a
		// block it returned.
		if (!inBlock.checkBlock())
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		return inBlock;
	}

	/**
	 * Read a block from buffer into this instance.
	 *
	 * @param inBuf
	 *            Input buffer
	 * @param offset
	 *            offset of block in the buffer
	 * @param length
	 *            length of the typical full block otherwise
	 *            exception is thrown.
	 */
	public void readBlockInstance(byte[] inBuf, int offset, int length)
			throws T1Exception {
		// LEN is read unsigned and must match the frame length less four overhead bytes, so a
		// truncated or padded frame is rejected before any field is stored.
		if ((inBuf[offset + OFFSET_LEN] & 0xFF) != (length - BLOCK_OVERHEAD_SIZE))
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		t1NAD = inBuf[offset + OFFSET_NAD];
		t1PCB = inBuf[offset + OFFSET_PCB];
		// The byte is sign-extended here, so a LEN of 0x80 or more becomes negative and makes the
		// copy below throw.
		t1LEN = inBuf[offset + OFFSET_LEN];
		try {
			// A LEN above MAX_INF_SIZE overflows t1INF and is reported as a block I/O error.
			System.arraycopy(inBuf, offset + OFFSET_INF, t1INF, 0, t1LEN);
			t1LRC = inBuf[offset + OFFSET_INF + t1LEN];
		} catch (Exception e) {
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
		}
		if (!checkBlock())
			throw new T1Exception(T1Exception.T1_BLOCK_IO_ERROR);
	}

	/**
	 * Check whether block is a valid one.
	 *
	 * @return false if not.
	 */
	public boolean checkBlock() {
		return checkBlock(this);
	}

	/**
	 * Check whether this block is a valid one.
	 *
	 * @return false if not.
	 */
	public static boolean checkBlock(T1Block block) {
		byte crc = 0;
		crc ^= block.t1NAD;
		crc ^= block.t1PCB;
		// LEN is masked to its low byte so the check matches the single byte that was sent.
		crc ^= ((byte) (block.t1LEN & 0xFF));
		for (int i = 0; i < block.t1LEN; i++)
			crc ^= block.t1INF[i];
		// XOR-ing in the received LRC gives zero only when it equals the XOR of all the other
		// bytes.
		crc ^= block.t1LRC;
		if (crc == 0)
			return true;
		return false;
	}

	/**
	 * Get the type of the block.
	 *
	 * @return one of TYPE_IBLOCK, TYPE_RBLOCK or TYPE_SBLOCK.
	 */
	public byte getBlockType() {
		// Bit 7 clear means an I-block whatever bit 6 holds; 0x40 here is an I-block with its
		// sequence bit set, and masking with 0x80 turns it into TYPE_IBLOCK.
		byte type = (byte) (t1PCB & BLOCK_MASK);
		if (type == 0x40) {
			type = (byte) (type & IBLOCK_MASK);
		}
		return type;
	}

	/**
	 * Get the information bytes as an array of bytes. Note that the buffer
	 * doesn't contain any header, trailer or CRC information. As of now, the
	 * T=1 block handles MAX_INF_SIZE bytes.
	 *
	 * @return a byte array containing the information.
	 */
	public byte[] getINFBytes() {
		// The internal array is returned as is; it is always MAX_INF_SIZE long, so only getLEN()
		// bytes are meaningful.
		return t1INF;
	}

	/**
	 * Gets the first byte of the INF field as an integer. Useful for reading
	 * S-Block parameters.
	 *
	 * @return the information byte as a T=1 parameter.
	 */
	public int getIntINF() {
		// Reads index 0 even when LEN is 0, in which case the value is left over from an earlier
		// block.
		return t1INF[0] & 0xFF;
	}

	/**
	 * Get the information length.
	 *
	 * @return length of information bytes.
	 */
	public int getLEN() {
		return (t1LEN & 0xFF);
	}

	/**
	 * Check whether block is last block of a sequence.
	 *
	 * @return true if it is, false otherwise.
	 */
	public boolean isLastBlock() {
		// Only I-blocks can be chained, so every other type counts as last.
		if (getBlockType() != TYPE_IBLOCK)
			return true;
		if ((byte) (t1PCB & CHAINING_MASK) == 0)
			return true;
		return false;
	}

	/**
	 * Get sequence bit
	 *
	 * @return sequence bit for I and R block. For other types, it returns false.
	 */
	public boolean getSequence() {
		switch (getBlockType()) {
		case TYPE_RBLOCK:
			if ((byte) (t1PCB & RECV_MASK) != 0) {
				return true;
			}
			break;
		case TYPE_IBLOCK:
			if ((byte) (t1PCB & SEQUENCE_MASK) != 0) {
				return true;
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Get the type of S block. Right now are supported are
	 * RESYNC/IFS/ABORT/WTX. Note that it returns -1 if it is not S-block.
	 */
	public byte getSBlockType() {
		if (getBlockType() != TYPE_SBLOCK)
			return (byte) -1;
		// The whole PCB is returned, which equals an S_ constant only when no other low bits are
		// set.
		return t1PCB;
	}

	/* Display methods */

	/** Returns a string representation for an I block */
	private String getIBlockStr() {
		boolean last = this.isLastBlock();
		boolean sequence = this.getSequence();
		String str = "I(";
		// The first digit is the chaining bit, so 0 means this is the last block.
		if (last)
			str += "0, ";
		else
			str += "1, ";
		if (sequence)
			str += "1)";
		else
			str += "0)";
		return str;
	}

	/** Returns a string representation for an R block */
	private String getRBlockStr() {
		boolean sequence = this.getSequence();
		String str = "R(";
		if (sequence)
			str += "1)";
		else
			str += "0)";
		return str;
	}

	/** Returns a string representation for an S block */
	private String getSBlockStr() {
		String str = "S(";
		// 0xE3 keeps the type bits, the response bit and the two low function bits, which is
		// enough to match each S_ constant.
		byte type = (byte) (t1PCB & (byte) (0xE3));
		switch (type) {
		case S_ABORT_REQ:
			str += "ABORT_REQ";
			break;
		case S_ABORT_RES:
			str += "ABORT_RES";
			break;
		case S_IFS_REQ:
			str += "IFS_REQ";
			break;
		case S_IFS_RES:
			str += "IFS_RES";
			break;
		case S_RESYNC_REQ:
			str += "RESYNC_REQ";
			break;
		case S_RESYNC_RES:
			str += "RESYNC_RES";
			break;
		case S_WTX_REQ:
			str += "WTX_REQ";
			break;
		case S_WTX_RES:
			str += "WTX_RES";
			break;
		default:
			break;
		}

		str += ")";
		return str;
	}

	/** Returns a string representation of this PDU */
	public String toString() {
		String str = "";
		switch (getBlockType()) {
		case TYPE_IBLOCK:
			str = getIBlockStr();
			break;
		case TYPE_RBLOCK:
			str = getRBlockStr();
			break;
		case TYPE_SBLOCK:
			str = getSBlockStr();
			break;
		default:
			break;
		}
		// Integer.toHexString is given masked values so negative bytes print as two hex digits and
		// not as a sign-extended int.
		str += ": " + "NAD:" + Integer.toHexString(t1NAD & 0xFF) + " LEN:"
				+ Integer.toHexString(t1LEN & 0xFF);
		return str;
	}

}
