package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * Class representing the <em>Closed</em> state of the
 * <code>ServerT0Protocol</code> finite state machine.
 */
class T0ServerClosed extends T0ServerState {
    /** The singleton instance of the <code>T0ServerClosed</code> class */
    protected volatile static T0ServerClosed _instance;
    
    /** Don't allow instantiation of this class */
    private T0ServerClosed() { }
    
    /**
     * Return the singleton object of the <code>T0ServerClosed</code> class.
     * @return the state object.
     */
    static T0ServerClosed instance() {
        // Double-checked lazy creation. The volatile field makes sure other threads never see a
        // half-built instance.
        if (_instance == null) {
            synchronized (T0ServerClosed.class) {
                if (_instance == null) {
                    _instance = new T0ServerClosed();
                }
            }
        }
        return _instance;
    }
    
    /**
     * Send an ATR to the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param atr the ATR to send.
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */
    synchronized void sendATR(ServerT0Protocol protocol, byte[] atr)
            throws IOException, TLP224Exception {
        CadT0 cad = protocol.cad;
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        byte[] msgData = tlp224Msg.getData();
        // wait for a power up message
        do {
            // Only a power up message with length byte 4 ends the wait. Any other message gets a
            // status response, and the wait goes on.
            cad.receiveTLP224Message(tlp224Msg);
            // msgData is read without masking, so the byte comparisons rely on these values being
            // below 0x80 once sign-extended.
            switch (msgData[2]) {
                case 0x6E:// Reader power up message
                    // LEN = 0
                    if (msgData[1] != 4) {
                        cad.statusResponse(0x03);
                        break;
                        // go back to listening for power up message
                    } else {
                        // end of search loop
                        break;
                    }
                default:
                    // INS not equal 0x6E
                    cad.statusResponse(0x15);
                    break;
            }
        } while ((msgData[2] != (byte) 0x6E) || (msgData[1] != 0x04));
        // send the ATR to the reader
        msgData[0] = (byte) 0x60;
        // The length byte counts the four fixed bytes plus the ATR. For example, a 10-byte ATR
        // gives 14, a total length of 17, and the LRC at offset 16.
        msgData[1] = (byte)(atr.length + 4);
        msgData[2] = 0x00;
        msgData[3] = (byte) 0x28;
        msgData[4] = (byte) 0x02;
        msgData[5] = (byte) atr.length;
        System.arraycopy(atr, 0, msgData, 6, atr.length);
        msgData[atr.length+6] = (byte) tlp224Msg.computeLRC(atr.length+6);
        tlp224Msg.setLength(atr.length + 7);
        cad.sendTLP224Message(tlp224Msg);
        // After the ATR, the machine moves to the Open state, where commands are awaited.
        changeState(protocol, T0ServerOpen.instance());
    }
    
    /**
     * Returns a string representation of the state. Should be used
     * for debugging and logging purposes only.
     * @return a string representation of the state.
     */
    public String toString() {
        return _messages.getString("state.closed");
        
    }
}
