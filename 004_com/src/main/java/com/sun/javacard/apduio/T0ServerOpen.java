package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class representing the <em>Open</em> state of the
 * <code>ServerT0Protocol</code> finite state machine.
 */
class T0ServerOpen extends T0ServerState {
    /** The singleton instance of the <code>T0ServerOpen</code> class */
    protected volatile static T0ServerOpen _instance;
    
    /** Don't allow instantiation of this class */
    private T0ServerOpen() { }
    
    /**
     * Return the singleton object of the <code>T0ServerOpen</code> class.
     * @return the state object.
     */
    static T0ServerOpen instance() {
        // Double-checked lazy creation. The volatile field makes sure other threads never see a
        // half-built instance.
        if (_instance == null) {
            synchronized (T0ServerOpen.class) {
                if (_instance == null) {
                    _instance = new T0ServerOpen();
                }
            }
        }
        return _instance;
    }
    
    /**
     * Receive a command from the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param command the buffer into which the incoming command
     *            (header P1-P3) is to be stored.     
     * @return 0 if a command was received, 1 if a power down message
     *         was received.
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */    
    int t0RcvCommand(ServerT0Protocol protocol, byte[] command)
            throws IOException, TLP224Exception {
        CadT0 cad = protocol.cad;
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        do {
            // Both streams are cleared before each receive, so a rejected message leaves no stale
            // data behind for the next command.
            tlp224Msg.dataIn = null;
            tlp224Msg.dataOut = null;
            cad.receiveTLP224Message(tlp224Msg);
            byte[] msgData = tlp224Msg.getData();
            switch (msgData[2]&0xFF) {
                // A power up message in the Open state is acknowledged, and the loop keeps waiting
                // for a command.
                case 0x6E: // Reader power up message
                    // LEN = 0
                    if (msgData[1] != 4) {
                        cad.statusResponse(0x03);
                        break;
                        // go back to listening for power up message
                    } else {
                        cad.statusResponse(0x00);
                        // end of search loop
                    }
                    break;
                    
                case 0x4D: // Reader power down message
                    cad.statusResponse(0x00);
                    // A power down message returns the machine to the Closed state, so the next
                    // step must be a new ATR exchange.
                    changeState(protocol, T0ServerClosed.instance());
                    return(1);
                    
                case 0xDB: // Reader APDU case 4 transmission
                    // check DATA[0] not equal to 60 or 90 (RFU)
                    if (((msgData[4] & 0xF0) == 0x60) ||
                            ((msgData[4] & 0xF0) == 0x90)) {
                        cad.statusResponse(0x11);
                        break;
                    }
                    // A case 4 message carries only the header, so its total length must be
                    // exactly 9.
                    if (tlp224Msg.getLength() != 9) {
                        cad.statusResponse(0x03);
                        break;
                    }
                    System.arraycopy(msgData, 3, command, 0, 5);
                    // test LEN
                    int length = (msgData[7]&0xFF);
                    // In T=0, a P3 of 0 means 256 expected bytes.
                    if (length == 0)
                        length = 256;
                    tlp224Msg.dataOut = new ByteArrayOutputStream(length);
                    changeState(protocol, T0ServerActive.instance());
                    return 0;

                case 0xDA: // Reader APDU xmit message
                    // check DATA[0] not equal to 60 or 90 (RFU)
                    if (((msgData[4] & 0xF0) == 0x60) ||
                            ((msgData[4] & 0xF0) == 0x90)) {
                        cad.statusResponse(0x11);
                        break;
                    }
                    // check that LEN is ok
                    if (msgData[7] != (byte)(tlp224Msg.getLength() - 9)) {
                        //incorrect LEN byte
                        cad.statusResponse(0x1A);
                        break;
                    }
                    System.arraycopy(msgData, 3, command, 0, 5);
                    // if there is input data
                    if ((msgData[7]&0xFF) != 0) {
                        // Input data starts right after the 5-byte APDU header at offset 8.
                        tlp224Msg.dataIn = new ByteArrayInputStream(msgData, 8, (msgData[7]&0xFF));
                    }
                    changeState(protocol, T0ServerActive.instance());
                    return 0;
                default: // unsupported instruction
                    cad.statusResponse(0x04);
                    break;
            }
        } while (true);
    }
    
    /**
     * Returns a string representation of the state. Should be used
     * for debugging and logging purposes only.
     * @return a string representation of the state.
     */
    public String toString() {
        return _messages.getString("state.open");
        
    }
}
