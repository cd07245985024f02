package com.sun.javacard.apduio;

import java.util.MissingResourceException;

/**
 * Exception thrown in case framework errors occur. Should be handled by CDK
 * application writers. Note that T=1 has a separate exception called T1Exception
 */
public class TLP224Exception extends CadTransportException {

    /**
     * The status is kept by CadTransportException and turned into text by toString.
     */
    public TLP224Exception(int stat) {
        super(stat);
    }

    public String toString() {
        String str = null;
        try {
            // The message is looked up by the status in hex, then the generic message, then the
            // bare hex value.
            str = _messages.getString("tlp224exception." + Integer.toHexString(status)) + " (0x" + Integer.toHexString(status) + ")";
        } catch (MissingResourceException e) {
            try {
                str = _messages.getString("tlp224exception.Unknown") + " (0x"
                        + Integer.toHexString(status) + ")";
            } catch (MissingResourceException e1) {
                str = "0x" + Integer.toHexString(status);
            }
        }
        return str;
    }
}
