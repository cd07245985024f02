package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Class to represent as well as parse a single TLP224 message
 */
public class TLP224Message {
    /**
     * EOT will always be suffixed to each message sent or received
     */
    public static final int EOT = 0x03;

    /**
     * TLP224 accept code
     */
    public static final int ACK = 0x60;

    /**
     * TLP224 not-accept code
     */
    public static final int NACK = 0xE0;

    /**
     * TLP224 Power down code
     */
    public static final int POWER_DOWN = 0x4D;

    /**
     * TLP224 Power Up code
     */
    public static final int POWER_UP = 0x6E;

    /**
     * To send data to card (iso-7816-3)
     */
    public static final int ISO_INPUT = 0xDA;

    /**
     * To receive data from card (iso-7816-3)
     */
    public static final int ISO_OUTPUT = 0xDB;

    //	 ISO OUTPUT offset positions
    // ============================
    static final int OFFSET_CLA = 3;
    static final int OFFSET_INS = 4;
    static final int OFFSET_P1 = 5;
    static final int OFFSET_P2 = 6;
    static final int OFFSET_P3 = 7;
    static final int OFFSET_DATA_IN = 8;

    /**
     * Maximum message length in bytes.
     */
    public static final int MAX_MESSAGE_LEN = 258;

    // return code defined in the Host-CAD protocol
    // ============================================
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INCORRECT_NUMBER_OF_ARGS = 3;

    // returned by the card to host
    // =============================
    public static final int STATUS_COMMAND_UNKNOWN = 4;

    // returned by the card to the host in case of protocol errors
    // ===========================================
    public static final int STATUS_PROTOCOL_ERROR = 0x09;

    // The maximum APDU input (command) length is exceeded
    // ===================================================
    public static final int STATUS_MESSAGE_TOO_LONG = 0x12;

    // returns the corresponding to the SW1 and SW2 described in ISO/IEC 7816-3
    // standard.
    // ===============================================================================
    public static final int STATUS_ISO_CMD_ERROR = 0x11;

    // response from the ISO parser of the CDK
    // ========================================
    public static final int STATUS_CARD_TURNED_OFF = 0x15;
    public static final int STATUS_UNKNOWN_PROTOCOL = 0x17;
    public static final int STATUS_ISO_LC_ERROR = 0x1A;

    // card protocol errors
    // =====================================================================
    public static final int STATUS_CARD_PROTOCOL_ERROR = 0xA1;
    public static final int STATUS_CARD_MALFUNCTION = 0xA2;

    // T=1 chaining errors
    // =============================================
    public static final int STATUS_CARD_ABORTED_CHAINING = 0xA4;
    public static final int STATUS_READER_ABORTED_CHAINING = 0xA5;

    // defined in Host-CAD protocol (begin: 0xE0, end: 0xFF)
    // ==========================
    public static final int STATUS_INVALID_PROCEDURE_BYTE = 0xE4;

    // exchange and card errors
    // ===================================================================
    public static final int STATUS_INTERRUPTED_EXCHANGE = 0xE5;

    public static final int STATUS_CARD_ERROR = 0xE7;

    public static final int STATUS_CARD_REMOVED = 0xF7;

    public static final int STATUS_CARD_MISSING = 0xFB;

    /**
     * Data buffer to hold the message
     */
    private byte[] buf;

    /**
     * Message length
     */
    private int len;

    ByteArrayInputStream dataIn;

    ByteArrayOutputStream dataOut;

    /**
     * Constructor: Creates a Readable TLP224 object, with available bytes =
     * MAX_MESSAGE_LEN
     */
    TLP224Message() {
        // 258 bytes hold the largest message this class accepts.
        buf = new byte[MAX_MESSAGE_LEN];
        len = 0;
    }

    /**
     * Constructor
     */
    TLP224Message(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        // The caller's array is kept and not copied, so later changes to it show in this message.
        buf = data;
        // The length starts at zero, so toString returns empty until setLength is called.
        len = 0;
    }

    /**
     * Returns the actual buffer containing data
     *
     * @return The actual buffer containing data
     */
    byte[] getData() {
        return buf;
    }

    /**
     * Returns length of the message buffer.
     *
     * @return The length of the message buffer.
     */
    int getLength() {
        return len;
    }

    /**
     * User needs to set the data buffer or Length for parsing or sending
     * messages
     *
     * @param d
     *            data buffer
     */
    void setData(byte d[]) {
        if (d == null) {
            throw new IllegalArgumentException();
        }
        // The length is not reset here, so it may be larger than the new buffer.
        buf = d;
    }

    /**
     * User needs to set the data buffer or Length for parsing or sending
     * messages
     *
     * @param l
     *            length
     */
    public void setLength(int l) {
        // Only the upper bound is checked; a negative length is accepted and toString then returns
        // empty.
        if (l > buf.length) {
            throw new IllegalArgumentException();
        }
        len = l;
    }

    /**
     * Compute LRC
     */
    int computeLRC(int limit) {
        int tempLRC = 0;
        for (int i = 0; i < limit; i++) {
            // Bytes are sign-extended into the int, but the XOR result is masked to 8 bits, so the
            // value returned is 0 to 255.
            tempLRC ^= buf[i];
        }
        return tempLRC & 0xFF;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        int i;

        if (len <= 0) {
            return "";
        }

        if (buf[0] == TLP224Message.ACK) {
            str.append("<ACK>");
        } else if (buf[0] == (byte) TLP224Message.NACK) {
            str.append("<NACK>");
        } else {
            str.append("<" + Integer.toHexString(buf[0] & 0xFF) + ">");
        }
        for (i = 1; i < len; i++) {
            // Values up to 0x0F get a leading zero so every byte prints as two digits.
            if ((buf[i] & 0xFF) <= 0x0F) {
                str.append(", 0");
            } else {
                str.append(", ");
            }
            str.append(Integer.toHexString(buf[i] & 0xFF));
        }
        return str.toString();
    }
}
