package com.sun.javacard.jpcsclite;

/**
 * The Card class represents a smart card that has been inserted in a specific smart-card reader.
 * A reference to a Card instance is returned by a successful call to the {@link ConnectionType#connect(String, int, int)} method.
 * The application can then use this Card instance to control and interact with the smart card in the specified
 * smart-card reader.
 */
public class Card {

    private long card;
    protected State state;

    /**
     * Defaults to true, so T=0 response collection stays on unless setT0GetResponse(false) is
     * called.
     */
    private boolean t0getResponse = true;

    /**
     * This method creates a Card instance.
     */
    public static Card getInstance(String readerName) {
        Card c = new Card ();
        // The State is bound to the reader name before any connect; State's constructor rejects a
        // null name with NullPointerException.
        c.state = new State (readerName);
        return c;
    }

    /**
     * This writes into the shared State, so the value also shows up in getStatus() results and in
     * State.toString().
     */
    protected void setActiveProtocol (int active_protocol) {
        state.active_protocol = active_protocol;
    }

    /**
     * Retrieves the current active protocol.
     * 
     * @return the active protocol (either {@link PCSCLite#PROTOCOL_T0} or {@link PCSCLite#PROTOCOL_T1}).
     */
    public int getActiveProtocol() {
        return state.active_protocol;
    }


    /**
     * Returns whether T=0 protocol transparently generates extra command to collect response in the
     * case where a number of the data bytes to be returned from a smart card (via ins byte of APDU) is
     * not known ahead.
     * 
     * @return if true, sets transparent transmission for T0 protocol.
     */
    public boolean getT0GetResponse() {
        return t0getResponse;
    }

    /**
     * Sets whether T=0 protocol transparently generates extra command to collect response in the case
     * where a number of the data bytes to be returned from a smart card (via ins byte of APDU) is not
     * known ahead.
     * 
     * This is shortcut for GetResponse command in the APDUs.
     * 
     * This is set by default to "true".
     * 
     * @param t0GetResponse if true, sets transparent transmission for T0 protocol.
     */
    public void setT0GetResponse(boolean t0GetResponse) {
        this.t0getResponse = t0GetResponse;
    }

    /**
     * Retrieves the current status of a connected smart-card reader.
     * 
     * @return the current status of the reader.
     * @throws PCSCException
     */
    public State getStatus() throws PCSCException {
        // Any non-SUCCESS code becomes a PCSCException. On success, the same State object held by
        // this Card is returned, not a copy.
        int rv = NativeStatus (state);
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException("getStatus()", rv);
        } else {
            return state;
        }
    }

    public byte [] transmitAPDU (int protocolToTransmit,
            byte[] apduBytesToTransmit, int index, int length) {
        // Nothing is transmitted; an empty response buffer is returned.
        byte[] rapdu = new byte[133];
        return rapdu;
    }

    /**
     * Transmits APDU command to a Card.
     * 
     * @param apdu the APDU instruction.
     * 
     * @return the response in a byte array.
     */
    public byte[] Transmit(APDU apdu) {
        if (apdu == null)
            throw new NullPointerException();
        // The APDU buffer is sent from offset 0, limited to apdu.getLength() bytes.
        return Transmit(apdu.getBuffer(), 0, apdu.getLength());
    }

    /**
     * Transmits APDU command to a Card.
     * 
     * @param cmd the APDU instruction.
     * @param index array index
     * @param length length of apdu data in cmd
     * 
     * @return the response in a byte array.
     */
    public byte[] Transmit(byte[] cmd, int index, int length) {
        // Bounds are checked in Java first, so bad arguments raise the standard Java exceptions
        // before any native code sees the slice.
        checkArrayArgs(cmd, index, length);
        return NativeTransmit(cmd, index, length);
    }

    public void Reconnect(int shareMode, int preferredProtocols, int initialization) throws PCSCException {
        // Any non-SUCCESS code from the native reconnect becomes a PCSCException tagged
        // "Reconnect()".
        int rv = NativeReconnect (shareMode, preferredProtocols, initialization);
        if (rv != PCSCLite.SUCCESS)
            throw new PCSCException ("Reconnect()", rv);
    }

    /**
     * Disconnects from a card. 
     * @param disposition action on the card (One of the values: {@link PCSCLite#LEAVE_CARD}, {@link PCSCLite#RESET_CARD},
     * {@link PCSCLite#UNPOWER_CARD}, {@link PCSCLite#EJECT_CARD})
     * @throws PCSCException
     */
    public void Disconnect(int disposition) throws PCSCException {
        int rv;

        rv = NativeDisconnect (disposition);
        if (rv != PCSCLite.SUCCESS)
            throw new PCSCException ("Disconnect()", rv);
    }

    /**
     * Begins a transaction.
     * @throws PCSCException
     */
    public void beginTransaction() throws PCSCException {
        int rv;

        rv = NativeBeginTransaction ();
        if (rv != PCSCLite.SUCCESS)
            throw new PCSCException ("beginTransaction()", rv);
    }

    /**
     * Ends a transaction.
     * @param disposition
     * @throws PCSCException
     */
    public void endTransaction (int disposition) throws PCSCException {
        int rv;

        rv = NativeEndTransaction (disposition);
        if (rv != PCSCLite.SUCCESS)
            throw new PCSCException ("endTransaction()", rv);
    }

    /* helper methods */
    static void checkArrayArgs(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            throw new NullPointerException();
        }

        // The valid range is offset >= 0, length >= 0 and offset + length <= buffer.length.
        // Example: a 10-byte buffer passes with offset 4 and length 6, but throws with length 7.
        if ((offset < 0) || (length < 0) || ((offset + length) > buffer.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
    /* Native methods */
    private native int NativeReconnect(int shareMode, int preferredProtocols, int initialization);

    private native int NativeDisconnect(int disposition);

    private native byte[] NativeTransmit(byte[] cmd, int index, int length);
                                                
    private native int NativeTransmit (byte[] rapdu_in, int index_in, int length_in,
            byte[] rapdu_out, int length_out);
    private native int NativeStatus(State state);

    private native int NativeBeginTransaction();

    private native int NativeEndTransaction(int disposition);

}
