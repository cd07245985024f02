package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.ResourceBundle;

/**
 * A state of the <code>ServerT0Protocol</code> finite state machine
 * (Closed, Open, Active). Each state overrides the calls allowed in it; the
 * others fail here: the int calls return 1, as ServerT0Protocol does on a
 * link error.
 */
abstract class T0ServerState {

    // The bundle containing the localized message strings for this package.
    protected static ResourceBundle _messages
    = ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

    /**
     * Moves the protocol to the given state.
     */
    void changeState(ServerT0Protocol protocol, T0ServerState state) {
        // Transitions go through the protocol, which holds the current state.
        protocol.changeState(state);
    }

    /**
     * These defaults reject the call by returning 1 and leave the protocol and its state
     * untouched.
     */
    int t0RcvCommand(ServerT0Protocol protocol, byte[] command)
            throws IOException, TLP224Exception {
        return 1;
    }

    int t0SndStatusRcvCommand(ServerT0Protocol protocol, byte[] command, short sw1sw2)
            throws IOException, TLP224Exception {
        return 1;
    }

    int t0RcvData(ServerT0Protocol protocol, byte[] data, short offset, short length, byte procByte)
            throws IOException, TLP224Exception {
        return 1;
    }

    int t0SndData(ServerT0Protocol protocol, byte[] data, short offset, short length, byte procByte)
            throws IOException, TLP224Exception {
        return 1;
    }

    int t0SndData(ServerT0Protocol protocol, byte[] data, short offset, short length)
            throws IOException, TLP224Exception {
        return 1;
    }

    /**
     * An ATR is sent only in the Closed state, once the client powers up.
     */
    void sendATR(ServerT0Protocol protocol, byte[] atr)
            throws IOException, TLP224Exception {
        // sendATR returns nothing, so outside Closed it fails by throwing instead of returning 1.
        throw new TLP224Exception(TLP224Message.STATUS_PROTOCOL_ERROR);
    }
}
