package com.sun.javacard.jcasm;

import com.sun.javacard.converter.util.Notifier;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Use this class to generate Info, Warn and Error messages.  All output
 * should go through this class.
 */
public class Msg
{
    /**
     * Loaded once when the class is first used; a missing bundle stops the class from loading.
     */
    protected static final ResourceBundle messages =
        ResourceBundle.getBundle("com/sun/javacard/jcasm/MessagesBundle");

    public static final String eol =
        System.getProperty("line.separator", "\n");

    /**
     * Display a warning message.
     * @param msg message to be displayed
     */
    public static void warn(String msg) {
        // Every warning and error path bumps the global counter before printing, so the totals
        // match the messages shown.
        Globals.incrementWarnings();
        Notifier.warning(msg);
    }
   
    /**
     * Display a warning message.
     * @param key warning message key
     * @param arguments an array of objects that correspond to the message key expected arguments
     */
    public static void warn(String key, Object arguments[]) {
        Globals.incrementWarnings();
        Notifier.warning(MessageFormat.format(messages.getString(key), arguments));
    }


    /**
     * Display an error message.
     * @param msg message to be displayed
     */
    public static void error(String msg) {
        Globals.incrementErrors();
        Notifier.error(msg);
    }

    /**
     * Display an Exception's stack trace.
     * @param e Exception
     */
    public static void error(Exception e) {
        Globals.incrementErrors();
        Notifier.logStackTrace(e);
    }

    /**
     * Display an error message.
     * @param key error message key
     * @param arguments an array of objects that correspond to the message key expected arguments
     */
    public static void error(String key, Object arguments[]) {
        Globals.incrementErrors();
        Notifier.error(MessageFormat.format(messages.getString(key), arguments));
    }

    /**
     * Display an informational message.
     * @param msg message to be displayed
     */
    public static void info(String msg) {
        Notifier.out(msg);
    }

    /**
     * Display informational message.
     * @param key informational message key
     * @param arguments an array of objects that correspond to the message key expected arguments
     */
    public static void info(String key, Object arguments[]) {
        Notifier.out(MessageFormat.format(messages.getString(key), arguments));
    }

    /**
     * Look up a message, but do not display it.
     * @param key message key
     */
    public static String getMessage(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return messages.getString(key);
    }

    /**
     * Format a message, but do not display it.
     * @param key message key
     * @param arguments an array of objects that correspond to the message key expected arguments
     */
    public static String getMessage(String key, Object arguments[]) {
        // The arguments fill MessageFormat placeholders such as {0}, so a literal quote in the
        // pattern must be doubled.
        return MessageFormat.format(messages.getString(key), arguments);
    }

    /**
     * Convert a byte to a 2-char hex-string.
     * @param value the byte to convert
     * @return a 2 character hex representation of the byte
     */
    public static String toHexString(byte value) {
        // Masking turns negative bytes into 0..255; e.g. -1 gives "0xff", 5 gives "0x05".
        int nvalue = value & 0xff;       // convert to unsigned value
        if (nvalue > 0x0f)
            return "0x" + Integer.toHexString(nvalue);
        else 
            return "0x0" + Integer.toHexString(nvalue);

    }    
   
    /**
     * Convert a short to a 4-char hex-string
     * @param value the short to convert
     * @return a 4 character hex representation of the short
     */
    public static String toHexString(short value) {
        // The padding brings the digits up to four; e.g. 0x1a gives "0x001a".
        int nvalue = value & 0x0ffff;         // convert to unsigned value
        if (nvalue > 0xfff)
            return "0x" + Integer.toHexString(nvalue);
        if (nvalue > 0xff)
            return "0x0" + Integer.toHexString(nvalue);
        if (nvalue > 0x0f)
            return "0x00" + Integer.toHexString(nvalue);
        else
            return "0x000" + Integer.toHexString(nvalue);

    }    
         
    public static String toHexString(int value) {
        // Negative ints already print as eight hex digits, so no padding is added.
        if( value < 0)
                return "0x" + Integer.toHexString(value);
        if (value > 0xffffff)
            return "0x0" + Integer.toHexString(value);
        if (value > 0xfffff)
            return "0x00" + Integer.toHexString(value);
        if (value > 0xffff)
            return "0x000" + Integer.toHexString(value);        
        if (value > 0xfff)
            return "0x0000" + Integer.toHexString(value);
        if (value > 0xff)
            return "0x00000" + Integer.toHexString(value);
        if (value > 0x0f)
            return "0x000000" + Integer.toHexString(value);
        else
            return "0x0000000" + Integer.toHexString(value);
    }
    
    public static String to16BitHexString(int value){
        // Each byte is printed as its own hex value followed by ", ", a trailing separator
        // included; e.g. 0x1234 gives "0x12, 0x34, ".
        String s = Msg.toHexString((byte)(value >> 8));
        s += ", ";
        s += Msg.toHexString((byte)(value));
        s += ", ";
        return s;
    }
    
    public static String to24BitHexString(int value){
        String s= Msg.toHexString((byte)(value>>16));
        s+=", ";
        s+= Msg.toHexString((byte)(value>>8));
        s+=", ";
        s+= Msg.toHexString((byte)(value));
        s+=", ";
        return s;
    }
    
    public static String to32BitHexString(int value){
        String s= Msg.toHexString((byte)(value>>24));
        s+=", ";
        s+= Msg.toHexString((byte)(value>>16));
        s+=", ";
        s+= Msg.toHexString((byte)(value>>8));
        s+=", ";
        s+= Msg.toHexString((byte)(value));
        s+=", ";
        return s;
    }
    
    /**
     * Convert an address to an 8 character hex-string.
     * @param address the address to convert 
     * @return an 8 character hex representation of the address
     */
    public static String toAddressString(int address) {    
        return toHexString(address);
    }

    /**
     * Convert an array of bytes to a hexadecimal string. 
     * A colon will be inserted between the bytes.
     * @param array the byte array to convert
     * @return a string of hex bytes separated by colons
     */
    public static String toHexString(byte[] array) {
        return toHexString(array, ":");
    }

    /**
     * Convert an array of bytes to a hexadecimal string. 
     * A delimiter will be inserted between the bytes.
     * @param array the byte array to convert
     * @param delimiter the separator placed between bytes
     * @return a string of hex bytes separated by the delimiter
     */
    public static String toHexString(byte[] array, String delimiter) {
        // A null array gives an empty string, not an exception.
        if (array == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for(byte element : array)
            sb.append(toHexString(element) + delimiter);
        // Strips the delimiter after the last byte; an empty array skips this step.
        if (array.length > 0)
            sb.setLength(sb.length() - delimiter.length());
        return sb.toString();
    }
}
