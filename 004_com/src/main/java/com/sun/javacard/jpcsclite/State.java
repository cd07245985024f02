package com.sun.javacard.jpcsclite;

/**
 * The State class encapsulates the current status of the PC/SC card reader. 
 * As long as a card remains in the same state, no status change event is triggered.
 */
public class State {

    /**
     * name of the reader
     */
    String szReader;

    /**
     * pointer to user-defined data
     */
    Object pvUserData;

    /**
     * current reader state
     */
    int    dwCurrentState;
    /**
     * new reader state
     */
    int    dwEventState;
 
    /**
     * setrgbAtr never updates this field, so it can differ from rgbAtr.length.
     */
    int    cbAtr;

    protected int active_protocol;

    byte rgbAtr[];

    /**
     * The reader name is required and fixed for the object's lifetime; there is no setter.
     */
    public State (String szReader) {
        if (szReader == null)
            throw new NullPointerException();
        this.szReader = szReader; 
    }

    /**
     * Retrieves the reader name.
     * @return name of the reader.
     */
    public String getReaderName() {
        return szReader;
    }

    public void setCurrentState(int dwCurrentState) {
        this.dwCurrentState = dwCurrentState;
    }
    
    public int getCurrentState() {
        return dwCurrentState;
    }
    
    public void setEventState(int dwEventState) {
        this.dwEventState = dwEventState;
    }

    public int getEventState() {
        return dwEventState;
    }
    
    public void setrgbAtr(byte[] ATR) {
        // The caller's array is stored by reference without copying, so later changes to that
        // array show up here. cbAtr is not updated.
        rgbAtr = ATR;
    }

    public byte[] getrgbAtr() {
        // The stored array itself is returned, so changes a caller makes to it also change this
        // State.
        return rgbAtr;
    }


    /**
     * Returns the string representation of the class.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        
        result.append("szReader: ").append(getReaderName()).append('\n');
        result.append("dwCurrentState: 0x").append(Integer.toHexString(getCurrentState()))
              .append('\n');
        result.append("dwEventState: 0x").append(Integer.toHexString(getEventState()))
              .append('\n');
        result.append("rgbAtr: ");
        
        // A null ATR and a zero-length ATR both print as "null".
        if ((rgbAtr == null) || (rgbAtr.length == 0)){
            result.append("null\n");
        } else {
            result.append(APDU.byteArrayHexString(rgbAtr)).append('\n');
        }
        
        // The protocol is printed in hex without the 0x prefix used for the two state fields.
        result.append("active protocol: ").append(
                Integer.toHexString(active_protocol)).append('\n');
        return result.toString();
    }
    
}
