package com.sun.javacard.apduio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class representing the <em>Active</em> state of the
 * <code>ServerT0Protocol</code> finite state machine.
 */
class T0ServerActive extends T0ServerState {
    
    /** The singleton instance of the <code>T0ServerActive</code> class */
    protected volatile static T0ServerActive _instance;
    
    /** Don't allow instantiation of this class */
    private T0ServerActive() {
    }
    
    /**
     * Return the singleton object of the <code>T0ServerActive</code> class.
     * @return the state object.
     */
    static T0ServerActive instance() {
        // Double-checked lazy creation. The volatile field makes sure other threads never see a
        // half-built instance.
        if (_instance == null) {
            synchronized (T0ServerActive.class) {
                if (_instance == null) {
                    _instance = new T0ServerActive();
                }
            }
        }
        return _instance;
    }
    
    /**
     * Send a status message to and receive a command/status message
     * from the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param command the received command.
     * @param sw1sw2 the card status (SW1-SW2).
     * @return 0 if a command message was received, 1 if a power down
     *         message was received.
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */
    int t0SndStatusRcvCommand(ServerT0Protocol protocol,
    byte[] command, short sw1sw2)
    throws IOException, TLP224Exception {
        CadT0 cad = protocol.cad;
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        byte[] msgData = tlp224Msg.getData();
        // construct the response and send it
        msgData[0] = (byte) 0x60;
        msgData[1] = 3;
        int le = 0;
        if (tlp224Msg.dataOut != null) {
            // return data
            byte[] dataOut = tlp224Msg.dataOut.toByteArray();
            le = dataOut.length;
            // If a case 4 command produced no output data, the answer uses status 0xE5 instead of
            // 0x00 or 0xE7.
            if (le == 0) {
                msgData[2] = (byte) 0xE5;
            } else {
                if (sw1sw2 == (short) 0x9000) {
                    msgData[2] = 0x00;
                } else {
                    msgData[2] = (byte) 0xE7;
                }                
                // For example, 10 bytes of output give LEN 13, with the data at offsets 3 to 12
                // and SW1-SW2 at 13 and 14.
                msgData[1] += le;
                System.arraycopy(dataOut, 0, msgData, 3, le);
            }
        } else if (tlp224Msg.dataIn != null) {
            // Input data the card did not fully read is reported as 0xE5.
            if (tlp224Msg.dataIn.available()>0) {
                msgData[2] = (byte) 0xE5;                
            } else if (sw1sw2 == (short) 0x9000) {
                msgData[2] = 0x00;                
            } else {
                msgData[2] = (byte) 0xE7;                
            }            
        } else if (sw1sw2 == (short) 0x9000) {
            msgData[2] = 0x00;            
        } else {
            msgData[2] = (byte) 0xE7;            
        }        
        msgData[3+le] = (byte) (sw1sw2 >> 8);
        msgData[4+le] = (byte) (sw1sw2);
        // The LRC covers the 5+le bytes before it, and the total message length is 6+le.
        msgData[5+le] = (byte) tlp224Msg.computeLRC(5+le);
        tlp224Msg.setLength(6+le);
        // now send the response and wait for another command
        cad.sendTLP224Message(tlp224Msg);
        while (true) {
            // Both streams are cleared before each receive, so a rejected message leaves no stale
            // data behind for the next command.
            tlp224Msg.dataIn = null;
            tlp224Msg.dataOut = null;
            cad.receiveTLP224Message(tlp224Msg);
            msgData = tlp224Msg.getData();
            // The message type is read from byte 2. Rejected messages get a status response, and
            // the loop keeps waiting.
            switch (msgData[2]&0xFF) {
                case 0x4D: // Reader power down message
                    cad.statusResponse(0x00);
                    changeState(protocol, T0ServerClosed.instance());
                    return 1;
                case 0x6E: // Reader power up message
                    // LEN = 0
                    if (msgData[1] != 4) {
                        cad.statusResponse(0x03);
                        break;
                    } else {
                        cad.statusResponse(0x00);
                    }
                    break;
                case 0xDA: // Reader APDU xmit message
                    // check DATA[0] not equal to 60 or 90 (RFU)
                    if (((msgData[4] & 0xF0) == 0x60) || ((msgData[4] & 0xF0) == 0x90)) {
                        cad.statusResponse(0x11);
                        break;
                    }
                    // check that LEN is ok

                    if (msgData[7] != (byte) (tlp224Msg.getLength() - 9)) {
                        //incorrect LEN byte
                        cad.statusResponse(0x1A);
                        break;
                    }
                    System.arraycopy(msgData, 3, command, 0, 5);
                    // if there is input data
                    if ((msgData[7]&0xFF) != 0) {
                        // Input data starts right after the 5-byte APDU header at offset 8, and P3
                        // gives its length.
                        tlp224Msg.dataIn = new ByteArrayInputStream(msgData, 8, (msgData[7]&0xFF));
                    }
                    return 0;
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
                    return 0;
                default: // unsupported instruction
                    protocol.cad.statusResponse(0x04);
                    break;
            }
        }
    }
    
    /**
     * Receives a chunk of data send by the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param data the buffer in which the data chunk is stored.
     * @param offset the offset into <code>data</code>
     * @param length the length of the data chunk.
     * @param procByte the procedure byte.
     * @return an error code (0 for no error).
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */
    int t0RcvData(ServerT0Protocol protocol, byte[] data,
    short offset, short length, byte procByte)
    throws IOException, TLP224Exception {
        int ack = procByte&0xFF;
        // A null procedure byte (0x60) with nothing to transfer is accepted without touching the
        // message.
        if ((length == 0) && (ack==0x60)) {
            // nothing to do
            return 0;
        }
        // otherwise we need the TLP224 message
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        if (tlp224Msg.dataIn == null) {
            System.err.println(_messages.getString("active.t0RcvData"));
            return 1;
        }
        byte[] msg = tlp224Msg.getData();
        int ins = msg[4]&0xFF;
        int p3 = (msg[7]&0xFF);
        // The procedure byte must equal INS or INS^0x01 for a transfer of up to P3 bytes, or the
        // complement of either for a single byte. Any other value is an error.
        if ((((ack ^ ins) & 0xFF) == 0x00) && (length <= p3) ||
                (((ack ^ ins) & 0xFF) == 0x01) && (length <= p3) ||
                (((ack ^ ins) & 0xFF) == 0xFE) && (length == 1) ||
                (((ack ^ ins) & 0xFF) == 0xFF) && (length == 1)) {
            // read the data
            tlp224Msg.dataIn.read(data, offset, length);
        } else {
            System.err.println(_messages.getString("active.t0RcvDataProcByte"));
            return 1;
        }
        return 0;
    }
    
    /**
     * Sends a chunk of data to the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param data the buffer in which the data chunk is stored.
     * @param offset the offset into <code>data</code>
     * @param length the length of the data chunk.
     * @param procByte the procedure byte.
     * @return an error code (0 for no error).
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */
    int t0SndData(ServerT0Protocol protocol, byte[] data,
    short offset, short length, byte procByte)
    throws IOException, TLP224Exception {
        int ack = procByte&0xFF;
        if ((length == 0) && (ack==0x60)) {
            // nothing to do
            return 0;
        }
        // otherwise we need the TLP224 message
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        if (tlp224Msg.dataOut == null) {
            System.err.println(_messages.getString("active.t0SndData"));
            return 1;
        }
        byte[] msg = tlp224Msg.getData();
        int ins = msg[4]&0xFF;
        int p3 = (msg[7]&0xFF);
        // In T=0, a P3 of 0 means 256 expected bytes.
        if (p3 == 0) p3 = 256;
        // The first test masks the low bit of both bytes, so it accepts ack equal to INS or to
        // INS^0x01.
        if ((((ack & 0xFE) == (ins & 0xFE)) && (length <= p3)) ||
                (((ack ^ ins) & 0xFF) == 0x01) && (length <= p3) ||
                (((ack ^ ins) & 0xFF) == 0xFE) && (length == 1) ||
                (((ack ^ ins) & 0xFF) == 0xFF) && (length == 1)) {
            // write the data
            tlp224Msg.dataOut.write(data, offset, length);
        } else {
            System.err.println(_messages.getString("active.t0SndDataProcByte"));
            return 1;
        }
        return 0;
    }
    
    /**
     * Sends a chunk of data to the <em>Host</em>.
     * @param protocol the <code>ServerT0Protocol</code> FSM controlling
     *            this state.
     * @param data the buffer in which the data chunk is stored.
     * @param offset the offset into <code>data</code>
     * @param length the length of the data chunk.
     * @return an error code (0 for no error).
     * @throws IOException if an IO exception occured.
     * @throws TLP224Exception if the message to send could not be
     *         constructed.
     */
    int t0SndData(ServerT0Protocol protocol, byte[] data,
    short offset, short length)
    throws IOException, TLP224Exception {
        // we need the TLP224 message
        TLP224Message tlp224Msg = protocol.tlp224Msg;
        if (tlp224Msg.dataOut == null) {
            System.err.println(_messages.getString("active.t0SndData"));
            return 1;
        }
        // write the data
        tlp224Msg.dataOut.write(data, offset, length);
        return 0;
    }
    
    /**
     * Returns a string representation of the state. Should be used
     * for debugging and logging purposes only.
     * @return a string representation of the state.
     */
    public String toString() {
        return _messages.getString("state.active");
    }
    
}
