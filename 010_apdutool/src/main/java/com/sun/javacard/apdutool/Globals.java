package com.sun.javacard.apdutool;

public class Globals
{
    /**
     * The number of recoverable errors detected.
     */
    public static int errors = 0;

    /**
     * The number of warnings.
     */
    public static int warnings = 0;

    /**
     * The apdutool version number.
     */
    public static final int MAJOR_VERSION = 0, MINOR_VERSION = 20;

    /**
     *  Returns a hex representation of an 8 bit quantity.
     *
     * @param value the byte value
     */
    public static String byteHexString(int value)
    {
	// Masking keeps only the low 8 bits, so a negative byte prints as two digits, e.g. -1 gives
	// "0xff".
	value = value & 0x0ff;
	// Values 0 to 15 need one leading zero to keep two digits, e.g. 10 gives "0x0a".
	if (value > 0xf)
	    return "0x" + Integer.toHexString(value);
	else
	    return "0x0" + Integer.toHexString(value);
    }

    /**
     *  Returns a hex representation of a 16 bit quantity.
     *
     * @param value the short value
     */
    public static String shortHexString(int value)
    {
	// Masking to 16 bits makes -1 print as "0xffff". Shorter values are zero-padded to four
	// digits, e.g. 0x12 gives "0x0012".
	value = value & 0x0ffff;
	if (value > 0xfff)
	    return "0x" + Integer.toHexString(value);
	else if (value > 0xff)
	    return "0x0" + Integer.toHexString(value);
	else if (value > 0xf)
	    return "0x00" + Integer.toHexString(value);
	else
	    return "0x000" + Integer.toHexString(value);
    }

    /**
     *  Returns a hex representation of a 32-bit quantity.
     *
     * @param value the int value
     */
    public static String intHexString(int value)
    {
	// For a negative int, toHexString already yields all eight digits, so no padding is added.
	if (value < 0)
	    return "0x" + Integer.toHexString(value);
	if (value > 0x0ffffff)
	    return "0x0" + Integer.toHexString(value); 
	if (value > 0x0fffff)
	    return "0x00" + Integer.toHexString(value); 
	if (value > 0x0ffff)
	    return "0x000" + Integer.toHexString(value); 
	if (value > 0x0fff)
	    return "0x0000" + Integer.toHexString(value); 
	if (value > 0x0ff)
	    return "0x00000" + Integer.toHexString(value); 
	if (value > 0x0f)
	    return "0x000000" + Integer.toHexString(value); 
	return "0x0000000" + Integer.toHexString(value);
    }

    /**
     *  Returns a hex representation of a byte[].  The
     * numbers are separated by ":" characters.
     *
     * @param array the byte[] value
     */
    public static String byteArrayHexString (byte[] array)
    {
	return byteArrayHexString(array, ":");
    }

    /**
     * Null and empty arrays both give "". Otherwise the result is e.g. {1, -1} giving "0x01:0xff".
     */
    public static String byteArrayHexString (byte[] array, String delimiter)
    {
	StringBuffer sb = new StringBuffer();

	if (array == null)
	    return "";

	for (int i = 0; i < array.length; i++)
	    sb.append(byteHexString(array[i]) + delimiter);

	/* Remove the trailing delimiter. */

	if (array.length > 0)
	    sb.setLength(sb.length() - delimiter.length());
	return sb.toString();
    }
}
