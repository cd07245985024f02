package com.sun.javacard.jpcsclite;

/**
 * The ConnectionType class manages and interacts with a PC/SC reader.
 * It also provides a method named connect() that connects the connectionType object
 * to a smart card in the given reader. The method returns a Card instance
 * that may be used to interact with the smart card.
 */
public class ConnectionType {

    /* member attributes */
    private long ctx;
    private int timeout;
    int shared_mode;
    int active_protocol;
    Card card = null;

    /**
     * Constructor of a connectionType object.
     */
    public ConnectionType () {
        
        // Every construction reruns PCSCLite.initialize(), which reloads the bundle and the native
        // library and reassigns all PCSCLite constants. Before the first run those constants are
        // all 0.
        PCSCLite.initialize();
    }

    /**
     * Creates communication channel with PC/SC resource manager.
     * 
     * @param dwScope Scope of the resource manager context.
     * @param reserved1 Reserved for future use (should be null).
     * @param reserved2 Reserved for future use (should be null).
     * 
     * @throws PCSCException
     * @throws SecurityException
     *  
     */
    public void establishContext(int dwScope, String reserved1, String reserved2) throws PCSCException, SecurityException {

        int rv;
        // The reserved arguments are not forwarded; the native call always receives null for both.
        rv = NativeEstablishContext (dwScope, null, null);
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException ("establishContext", rv);
        } 
    }

    /**
     * Closes the PC/SC resource manager communication channel. 
     * Any outstanding actions on the corresponding PC/SC reader are reset.
     * 
     * @throws PCSCException
     */
    public void releaseContext() throws PCSCException {
        int rv;
        rv = NativeReleaseContext ();
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException ("releaseContext()", rv);
        } 
    }

    /**
     * Sets timeout value for busy communicate card thread.
     * @param millisec
     */
    public void setTimeOut (int millisec) {
        NativeSetTimeout (millisec);
    }

    /**
     * Retrieves a list of smart-card reader groups.
     * 
     * @return Array of Strings of group names.
     */
    public String [] getReaderGroups () {
        String [] groups;

        // A null from the native side becomes an empty array, so this method never returns null.
        groups = NativeListReaderGroups ();
        if (groups == null)
            return new String [0];
        else
            return groups;
    }

    /**
     * Retrieves the list of PC/SC card readers.
     * 
     * @return names of available smart-card readers.
     */
    public String [] getReaders () {
        String [] readers;

        // A null from the native side becomes an empty array, so this method never returns null.
        readers = NativeListReaders ();
        if (readers == null)
            return new String [0];
        else
            return readers;
    }

    /**
     * Retrieves the list of PC/SC card readers.
     * 
     * @return names of available smart-card readers.
     */
    public String [] getReaders (String [] groups) {
        String [] readers;

        // A null from the native side becomes an empty array, so this method never returns null.
        readers = NativeListReaders (groups);
        if (readers == null)
            return new String [0];
        else
            return readers;
    }

    /**
     * Does nothing.
     */
    public void Status (String reader, int reset_state, int info, String ATR, int length) {
    }

    /**
     * Blocks execution until the current availability of the cards in a specific set of readers changes.
     * @param timeout
     * @param readerStates
     * @throws PCSCException
     */
    public void statusChange(int timeout, State[] readerStates) throws PCSCException {
        int rv;

        // A null array is rejected before the native call; null elements inside it are not checked
        // here.
        if (readerStates == null)
            throw new NullPointerException();

        // This is the blocking call; cancelStatusChange() is the way to end it before the timeout.
        rv = NativeGetStatusChange (timeout, readerStates);
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException ("statusChange()", rv);
        } 

    }

    /**
     * Terminates a statusChange blocking method.
     * @throws PCSCException
     */
    public void cancelStatusChange() throws PCSCException {
        int rv;
        rv = NativeCancel ();
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException ("cancelStatusChange()", rv);
        } 
    }

    /**
     * Connects to the smart card in a specified reader.
     * 
     * @param readerName name of the reader
     * @param shareMode share mode (one of the values: {@link PCSCLite#SHARE_EXCLUSIVE},{@link PCSCLite#SHARE_SHARED},
     * {@link PCSCLite#SHARE_DIRECT} )
     * @param preferredProtocols preferred protocols (one or a combination of the values:
     * {@link PCSCLite#PROTOCOL_T0}, {@link PCSCLite#PROTOCOL_T1}, {@link PCSCLite#PROTOCOL_ANY},
     * {@link PCSCLite#PROTOCOL_RAW} )
     * 
     * @return the Card instance
     * 
     * @throws PCSCException
     */
    public Card connect(String readerName, int shareMode, int preferredProtocols) throws PCSCException {
        int rv;

        if (readerName == null)
            throw new NullPointerException ();

        // The card field is replaced before connecting. After a failed connect, getCard()
        // therefore returns this new, unconnected Card rather than any earlier one.
        card = Card.getInstance(readerName);
       
        rv = NativeConnect (card, readerName, shareMode, preferredProtocols);
        if (rv != PCSCLite.SUCCESS) {
            throw new PCSCException ("connect()", rv);
        } 
        
        return card;
    }
    
   /**
    * To get the obtained Card instance after calling the connect method.
     */ 
    public Card getCard() {
        // This is null until connect() has been called, and it only ever holds the most recent
        // Card.
        return card;
    }

    /**
     * Stringifies error code.
     * @param error
     * @return error code string
     */
    public static native String StringifyError(int error);

    /* PRIVATE NATIVE METHODS */
    private native int NativeEstablishContext(int dwScope, String reserved1, String reserved2);

    /**
     * 
     * @return the status code of the cancel call
     */
    private native int NativeCancel();

    private native int NativeReleaseContext();

    private native String[] NativeListReaders();

    private native String[] NativeListReaders(String group);

    private native String[] NativeListReaders(String[] groups);

    private native String[] NativeListReaderGroups();

    private native int NativeGetStatusChange(int timeout, State[] readerStates);

    private native int NativeConnect(Card card, String readerName, int shareMode, int preferredProtocols);
 
    private native int NativeSetTimeout(int millisec);

}
