package com.sun.javacard.impl;

import com.sun.javacard.jcwde.Globals;
import com.sun.javacard.jcwde.MaskedApplets;
import com.sun.javacard.jcwde.SimAPDU;
import com.sun.javacard.jcwde.SimPrivAccess;
import com.sun.javacard.jcwde.SimSystem;
import com.sun.javacard.jcwde.SimulationException;

import java.text.MessageFormat;

/**
 * This class contains stubs for all the "native methods"
 * for JC tranlet.
 * They are used in the JC Framework classes
 * whenever unsecure access is required.
 */

public class NativeMethods {

    /** True once the first command APDU has been received. */
    private static boolean sendRcvCycleStarted = false;

    /**
     * Gets the APDU Buffer and returns it.
     * @return the APDU byte array buffer.
     */
    public static byte[] t0InitAPDUBuffer() {
        // Also opens the listening socket through SimAPDU, so this must run before any receive or
        // send call, and a second call would try to bind the same port again.
        return SimAPDU.t0InitAPDUBuffer();
    }

    /**
     * Receives a command APDU. This method is called
     * to transfer the CLA, INS,P1,P2 and P3
     * to the APDU object.
     * @return the expected length of data as indicated
     * by field P3 in the incoming APDU
     * @throws SimulationException if a command has already been received.
     */
    public static short t0RcvCommand() {
    	// The flag is private and never cleared in this class, so only the first command APDU may
    	// come through here; a second call prints a message and throws.
    	if (sendRcvCycleStarted) {
    		System.err.println(Globals._messages.getString("apdu.status0")); //$NON-NLS-1$
    		throw new SimulationException();
    	} 
    	sendRcvCycleStarted = true;
        return SimAPDU.t0RcvCommand();
    }

    /**
     * Receives APDU command data.
     * @param dataOffset of the receivd data
     * in the APDU buffer.
     * @return actual length of data received.
     */
    public static short t0RcvData(short dataOffset) {
        return SimAPDU.t0RcvData(dataOffset);
    }

    /**
     * Completes the send and receive cycle
     * with the specified status word
     * indicating error.
     * @param status status word to be sent to client
     * @return 0.
     * @throws SimulationException if the status word is not a valid 61xx-6Fxx or 9xxx status.
     */
    public static short t0SetStatus(short status) {
    	// && binds tighter than ||, so a status passes only if its high nibble is 6 or 9 and its
    	// high byte is not 0x60. For example, 0x6A82 and 0x9000 pass, while 0x6000 and 0x4000 are
    	// rejected.
    	if (((status & (short)0xF000) != (short)0x6000) && ((status & (short)0xF000) != (short)0x9000)
    			|| ((status & (short)0xFF00) == (short)0x6000)) {
    		// Only the high byte is reported. For example, 0x6000 shows as "60" and 0xA000 as
    		// "a0".
    		Object[] args = {Integer.toHexString((status & 0xFF00)>>8)};
    		System.out.println(MessageFormat.format(Globals._messages.getString("apdu.badstatus"), args)); //$NON-NLS-1$
    		throw new SimulationException();
    	}
        return SimAPDU.t0SetStatus(status);
    }

    /**
     * Sends APDU command response data.
     * @param data 
     * @param dataOffset
     * @param length 
     * @param mode T=0 protocol transfer mode
     * @return actual length of data sent.
     */
    public static short t0SndData(
        byte[] data,
        short dataOffset,
        short length,
        byte mode) {
        return SimAPDU.t0SndData(data, dataOffset, length, mode);
    }

    /**
     * Sends an internally initiated "Get Response" command,
     * receives the status byte.
     * @return actual length of data received.
     */
    public static short t0SndGetResponse() {
        return SimAPDU.t0SndGetResponse();
    }

    /**
     * Sends an internal status word
     * "Ready Indication" and Waits for
     * next response/command Transfer cycle.
     * @return 0 on success, or an error code.
     */
    public static short t0SndStatusRcvCommand() {
        return SimAPDU.t0SndStatusRcvCommand();
    }

    /**
     * Sends an internal wait request to the client.
     * @return 0 on success, or an error code.
     */
    public static short t0Wait() {
        return SimAPDU.t0Wait();
    }

    /**
     * installAddr travels on as the applet index and index as the context the install method runs
     * in.
     */
    public static final void callInstall(short installAddr, byte index, byte[] bArray, short usr1, byte usr2) {
    	SimPrivAccess.callInstall(installAddr, index, bArray, usr1, usr2);
    	return;
    }

    public static void clearTransientObjs(byte clearEvent){
    	 SimSystem.clearTransientObjs(clearEvent);
    	 return;
    }

    public static void commit(){
    }

    public static short copyBytes(byte[] bArray, short srcOff,
    		short dstOff, short length, short len1){
    	return 0; }

    public static byte findPackageIdentifier(byte[] bArray, short fillerOff,
    		byte packageInfoOff){
    	return 0; }

    public static byte getCurrentContext(){
    	return SimPrivAccess.getCurrentContext();
    }

    /**
     * Fills bArray with index, AID length and AID, so bArray needs 2 plus the AID length in bytes,
     * for example 7 for a 5-byte AID. Returns the applet index, or -1 when that index has no AID.
     */
    public static short getInstallMethod(byte index, byte[] bArray){
    	return SimPrivAccess.getROMApplet(index, bArray);
    }

    public static byte getMaxPackageIdentifier(){
    	byte maxIndex = (byte)MaskedApplets.getNumberOfROMApplets();
    	// Highest valid applet index, for example 2 for three applets. With no applets it also
    	// returns 0, so 0 cannot tell "one applet" from "none".
    	return maxIndex > 0? --maxIndex : 0;
    }

    public static short getPackageExportComponent(byte packageID){
    	return 0; }

    public static byte getPackageIdentifier(byte[] bArray, short fillerOff, byte len, byte minor, byte major){
    	return 0; }

    /**
     * Reads the same field as getSelectedContext.
     */
    public static byte getPreviousContext(){
    	return SimPrivAccess.getPreviousContext();
    }

    public static byte getSelectedContext(){
    	return SimPrivAccess.getSelectedContext();
    }

    public static void markHeap(){
    }

    public static byte readByte(short src, short toOffset){
    	return 0; }

    public static short readShort(short src, short toOffset){
    	return 0; }

    public static void restore(short heapAddress){
    }

    public static void restoreExcTable(){
    }

    public static void setJCREentry(Object obj, boolean contextFlag){
    	SimPrivAccess.setJCREentry(obj, contextFlag);
    	return;
    }

    public static void setObjectContext(Object obj, byte context){
    }

    /**
     * Setting the selected context also makes it the current context.
     */
    public static void setSelectedContext(byte context){
    	SimPrivAccess.setSelectedContext(context);
    	return;
    }

    public static void writeByte(short dest, short toOffset, byte valb){
    }

    public static void writeObjectAddress(short obj, short toOffset, Object refObj){
    }

    public static void writeShort(short dest, short toOffset, short vals){
    }

    public static void addExcTable(short fillerOff){
    }

    public static short allocate(short category) {
    	return 0; }

    public static short unhand(short handle){
    	return handle; }
}
