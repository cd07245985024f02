package com.sun.javacard.jcwde;

/**
 * This class contains the Native methods used by the JC Framework classes
 * whenever unsecure access is required.
 */

public class SimPrivAccess {

    private static byte currentContextId;

    private static byte selectContextId;

    /** Calls Install method of specified applet.
     * @param appletIndex 
     * @param appletContextId context in which the install method runs
     * @param installData 
     * @param dataStartOff 
     * @param dataLen 
     */
    public static void callInstall(short appletIndex,
                                    byte appletContextId,
                                    byte[] installData,
                                    short dataStartOff,
                                    byte dataLen) {

        // Restored in finally, so a failing install still leaves the caller's context in place.
        byte oldContext = getCurrentContext();
        try{
            setCurrentContext(appletContextId);
            // The index narrows to byte, which holds every applet index up to 15.
            MaskedApplets.install((byte)appletIndex, installData, dataStartOff, dataLen);
        }finally {
            setCurrentContext(oldContext);
        }
    }

    /** Gets current Context ID.
     * @return byte
     */
    public static byte getCurrentContext(){
        return currentContextId;
    }

    /** Gets ptrevious Context ID.
     * @return byte
     */
    public static byte getPreviousContext(){
        // Same field as getSelectedContext.
        return selectContextId;
    }

    /** Gets applet information from ROM.
     * Stores the applet index, the AID length and the AID
     * in buffer and looks up the applet's install method.
     * @param index
     * @param buffer receives index, AID length and AID.
     * @return the applet index, or -1 if the applet has no AID.
     */
    public static short getROMApplet(byte index, byte[] buffer) {
        byte[] id = MaskedApplets.getAID(index);
        if (id == null){
            return -1;
        }
        // Layout is [index, AID length, AID bytes...]. The length is a byte, and a quoted AID is
        // not capped at 16 bytes.
        buffer[0] = index;
        buffer[1] = (byte) id.length;
        // AID follows the index and length bytes
        System.arraycopy(id, 0, buffer, 2, id.length);
        return MaskedApplets.getInstallInstance(index);
    }

    /** Gets selected  Context ID.
     * @return byte
     */
    public static byte getSelectedContext(){
        return selectContextId;
    }

    /** Sets current Context ID.
     * @param var byte
     */
    public static void setCurrentContext(byte var){
        currentContextId = var;
    }

    /** Sets Java Card Runtime Environment (JCRE) permission
     * FOR SIMULATION PURPOSES ONLY; does nothing.
     * @param obj object for which to set jcre right
     * @param on flag
     */
    public static void setJCREentry(Object obj, boolean on){
    }

    /** Sets selected Context ID.
     * @param var byte
     */
    public static void setSelectedContext(byte var){
        selectContextId = var;
        // Selecting also makes the selected context current; callInstall only switches the current
        // context temporarily.
        currentContextId = selectContextId;
    }

}
