package com.sun.javacard.jcwde;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provides access to the applets located in ROM.
 * It reads a configuration file and stores applet class names and AIDs
 * by applet index, which is unique and counts from 0. 
 */

public class MaskedApplets {

    /** Maximum number of masked applets. */
    private static final int MAX_APPS = 16;

    /** Maximum AID length. */
    private static final int MAX_AID_LENGTH = 16;

    /** Maximum Install function parameter length. */
    private static final int MAX_PARM_LENGTH = 32;

    /** Applet index. */
    private static int appIndex = 0;

    /** Class names of installed ROM applets. */
    private static String[] romAppClass = new String[MAX_APPS];

    /** Install methods applets. */
    private static Method[] romAppInstallMethod = new Method[MAX_APPS];

    /**
     * Applet's Applet Ids (AIDs).
     * AIDs are stored as byte arrays.
     */
    private static byte[][] romAppAID = new byte[MAX_APPS][];
    
    /** Highest applet index. */
    private static int maxAppNum = MAX_APPS - 1;

    /** Adds an applet class name.
     * @return int an unique identifier for an applet
     */
    public static int addApplet(String className){
        // At most 16 applets with indexes 0 to 15; a 17th configuration entry throws.
        if (appIndex >= MAX_APPS) {
            System.err.println(Globals._messages.getString("MaxApp")); //$NON-NLS-1$
            throw new RuntimeException();
        } else {
            romAppClass[appIndex] = className;
            // Post-increment gives the first applet index 0 and leaves appIndex equal to the
            // applet count.
            return (appIndex++);
        }
    }
    
    /** Converts string to byte array of at most maxLen bytes.
     * Numbers can be given in various number system formats, e.g. using 0x.
     * @param String name of string containing numbers separated 
     * by ':' (if more than one number is given)
     * @param int maximum number of bytes
     * @return byte[] representing the number(s) given in str
     */
    private static byte[] convertStringToBytes(String str, int maxLen) {
        byte[] buffer = new byte[maxLen];

        int bufLen = 0;
        str = str.trim();
        int cur = 0;
        int next = 0;
        Integer num = null;
        while (cur < str.length()) {
            next = str.indexOf(":", cur); //$NON-NLS-1$
            if (next == -1) {
                // Integer.decode accepts decimal, 0x, # and leading-0 octal. An empty piece such
                // as the middle of "1::2" throws NumberFormatException, while a trailing ":"
                // simply ends the loop.
                num = Integer.decode(str.substring(cur));
            } else {
                num = Integer.decode(str.substring(cur, next));
            }
            // Only the low 8 bits are kept, so 0x1A0 becomes 0xA0 and 300 becomes 44. More than
            // maxLen numbers throw ArrayIndexOutOfBoundsException here.
            buffer[bufLen++] = num.byteValue();
            if (next == -1) {
                break;
            }
            cur = next + 1;
        }

        // Trimmed to the bytes actually parsed. For example, "0xA0:0:0:0:0x62" gives 5 bytes.
        byte[] aid = new byte[bufLen];
        System.arraycopy(buffer, 0, aid, 0, aid.length);
        return aid;
    }

    /** Gets AID.
     * @param ind int applet index
     * @return byte[] with the Applet Id of at least 5 bytes, or null.
     */
    public static byte[] getAID(byte ind){
        // Null for an index whose AID was never set.
        return romAppAID[ind];
    }

    /** Gets the install instance. 
     * @param byte applet index
     * @return the applet index, when there is an install method, -1,
     * when there is no install method.
     */
    public static short getInstallInstance(byte index){

    	Method install = null;
        try{
            Class romclass = Class.forName(romAppClass[index]);
            Object[] argumentObj = new Object[3];
            argumentObj[0] = null ;
            argumentObj[1] = new Short(((short)0));
            argumentObj[2] = new Byte(((byte)0));
            Class[] parms = new Class[3];
            parms[0] = Class.forName("[B"); //$NON-NLS-1$
            parms[1] = short.class;
            parms[2] = byte.class;
            // getMethod finds only public methods; a missing install(byte[], short, byte) raises
            // NoSuchMethodException, which becomes a SimulationException.
            install = romclass.getMethod("install",parms); //$NON-NLS-1$
        }catch(RuntimeException re){
            throw re;
        }catch(Exception e){
            System.err.println(e);
            throw new SimulationException();
        }
        if (install == null){
            return -1;
        }else{
            // Cached for install(); install() for an index only works after this call, otherwise
            // the null entry gives a NullPointerException, which is rethrown.
            romAppInstallMethod[index] = install;
            return (short) index;
        }
    }

    /** Gets number of applets.
     * @return int number of applets available
     */
    public static int getNumberOfROMApplets() {
    	return appIndex;
    }

    /** Executes the Applet install method.
    * @param byte applet index
    * @param byte[] buffer 
    * @param short buffer offset
    * @param byte buffer length
    * @throws SimulationException if there is a problem installing the applet.
    */
    public static void install(byte index, byte[] parms, short ofs, byte size) {
        Object[] argumentObj = new Object[3];
        argumentObj[0] = parms;
        argumentObj[1] = new Short(ofs);
        argumentObj[2] = new Byte(size);
        
        try{
            // The null target only works for a static install method. Anything install throws
            // arrives wrapped in InvocationTargetException.
            romAppInstallMethod[index].invoke(null, argumentObj);
        }catch(InvocationTargetException ite){
            System.err.println(Globals._messages.getString("SickChd")+ //$NON-NLS-1$
                                    romAppInstallMethod[index] );
            throw new SimulationException();
        }catch(RuntimeException re){
            throw re;
        }catch(Exception e){
            System.err.println(e);
            throw new SimulationException();
        }
    }

    /** Reads the configuration file and registers the applets.
     * @param String file name of configuration file, may not be null
     * @throws RuntimeException if there is an AID error inside the config file
     * @throws SimulationException for all other errors
     */
    public static void readConfigFile(String configFile) {
        try {
            BufferedReader cfg = 
            	new BufferedReader(new FileReader(configFile));
            String line;
            while ((line = cfg.readLine()) != null) {
                // trim already strips outer tabs; inner tabs become blanks so the blank search
                // below also finds them.
                line = line.trim().replace('\t', ' ');
                if (line.startsWith("//")) { //$NON-NLS-1$
                    continue;
                }
                if (line.length() == 0) {
                    continue;
                }
                int cmp = line.indexOf(" "); // find first blank //$NON-NLS-1$
                int cmp1 = line.lastIndexOf(" "); // find last blank //$NON-NLS-1$
                // Only blanks may lie between the first and last blank, so a line must have
                // exactly two tokens. For example, "a.B x y" is rejected, and so is a quoted AID
                // that contains a blank.
                if ((cmp == -1)
                    || (line.substring(cmp, cmp1).trim().length() != 0)) {
                    System.err.println(
                        Globals._messages.getString("BadCFG") + line); //$NON-NLS-1$
                    throw new SimulationException();
                }
                String className = line.substring(0, cmp);
                String aidString = line.substring(cmp1).trim();
                cmp = aidString.indexOf(" "); //$NON-NLS-1$
                if (cmp != -1) {
                    System.err.println(
                        Globals._messages.getString("BadCFG") + line); //$NON-NLS-1$
                    throw new SimulationException();
                }
                // The index is taken before the AID is checked; an invalid AID aborts reading
                // through the exception thrown in setAppletAID.
                int ind = addApplet(className);
                setAppletAID(ind, aidString);
            }
        } catch (IOException e) {
            System.err.println(e);
            throw new SimulationException();
        }
    }

    /** Sets the Applet Id of an applet from a string.
     * The AID is either quoted text or numbers separated by ':'.
     * Numbers can be given in various number system formats, e.g. using 0x hex.
     * @param id applet index
     * @param str AID string
     */
    public static void setAppletAID(int id, String str) {
    	str = str.trim();
    	byte[] buffer;
    	if (str.startsWith("\"") && str.endsWith("\"")) {
    		str = str.substring(1,str.length()-1);
    		// Quoted text uses the platform default charset and is not limited to 16 bytes, unlike
    		// the numeric form. For example, "\"abcde\"" gives 5 bytes.
    		buffer = str.getBytes();
    	} else {
    		buffer = convertStringToBytes(str, MAX_AID_LENGTH);
    	}
        // An AID of fewer than 5 bytes, such as "0xA0:0:0:0", throws a plain RuntimeException that
        // readConfigFile does not catch.
        if ((buffer != null) && (buffer.length >= 5)) {
        	romAppAID[id] = buffer;
        } else {
            System.err.println(Globals._messages.getString("ShortAID") + str);  //$NON-NLS-1$
            throw new RuntimeException();
        }
    }

}
