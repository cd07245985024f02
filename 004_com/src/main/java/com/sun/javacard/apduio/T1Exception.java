package com.sun.javacard.apduio;

import java.util.MissingResourceException;

/**
 * Exception to indicate any Error occured in T=1 protocol framework.
 */
public class T1Exception extends CadTransportException {

    /**
     * The information bytes of the T=1 block are of an invalid length.
     */
    final public static int T1_WRONG_LENGTH = -128;

    /**
     * Class was not initialized. Probably reader not connected.
     */
    final public static int T1_UNINITIALIZED = -127;

    /**
     * Error reading or writing to or from device.
     */
    final public static int T1_BLOCK_IO_ERROR = -126;

    /**
     * Function not supported by card
     */
    final public static int T1_FUNCTION_NOT_SUPPORTED = -125;

    /**
     * protocol not continued
     */
    final public static int T1_PROTOCOL_VIOLATION = -124;

    /**
     * CRC of the T=1 block did not match.
     */
    final public static int T1_BAD_CHECKSUM = -123;

    /**
     * The status should be one of the T1_ codes; any other value prints with the "Unknown"
     * message.
     */
    public T1Exception(int stat) {
        super(stat);
    }

    public String toString() {
        String str = null;
        try {
            // Message keys are built from the status in hex; a negative status gives the 32-bit
            // form, such as -128 becoming ffffff80.
            str = _messages.getString("t1Exception." + Integer.toHexString(status)) + " (0x" + Integer.toHexString(status) + ")";
        } catch (MissingResourceException e) {
            try {
                str = _messages.getString("t1Exception.Unknown") + " (0x"
                        + Integer.toHexString(status) + ")";
            } catch (MissingResourceException e1) {
                // If both lookups fail, the string falls back to the bare hex status.
                str = "0x" + Integer.toHexString(status);
            }
        }
        return str;

    }

}
