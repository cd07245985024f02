package com.sun.javacard.util;

import java.util.Locale;

public class AIDUtils {
  private final static String aidAuthority = "//aid/";
  /**
   * Gets byte[] representation of the aid.
   * @param aid the AID.
   * @return the AID bytes, or null if the aid string does not start with //aid/
   */
  public static byte[] getAIDAsByteArray(String aid) {
    byte[] aidArray = null;
    // check that aid starts with //aid/
    if (!aid.toUpperCase(Locale.US).startsWith(aidAuthority.toUpperCase(Locale.US))) {
      return aidArray;
    }
    // take AID part only
    // remove //aid/
    aid = aid.substring(aidAuthority.length());
    // split at the last '/'
    int lastIndexofSlash = aid.lastIndexOf('/');
    // RID
    String RID = aid.substring(0, lastIndexofSlash);
    // PIX
    String PIX = aid.substring(lastIndexofSlash + 1);
    // A PIX of "-" means an empty PIX, so the array holds only the RID bytes.
    if (PIX.equals("-")) {
      PIX  = "";
    }
    // Two hex digits make one byte. "//aid/A000000062/01" gives 5 RID bytes and 1 PIX byte, which
    // is 6 in all.
    aidArray = new byte[RID.length() / 2 + PIX.length() / 2];
    int offset = getByteArrayForString(RID, aidArray, 0);
    getByteArrayForString(PIX, aidArray, offset);
    return aidArray;
  }

  /**
   * Converts the string to byte array.
   * @param number the string to be converted.
   * @param outputArray the output array, where the converted string is put
   * @param offset the offset in the output array.
   * @return offset the incremented offset.
   * @throws NumberFormatException if it is not a hexadecimal number
   */
  public static int getByteArrayForString(String number, byte[] outputArray, int offset) {
    String smallNumber = null;
    // convert the string to a byte[]
    int length = number.length();
    // An odd length is rejected before anything is written for this part.
    if (length % 2 != 0) {
      System.out.println("Invalid hexadecimal number  " + number);
      throw new NumberFormatException();
    }
    for (int startIndex = 0; startIndex < number.length(); startIndex += 2) {
      smallNumber = number.substring(startIndex, startIndex + 2);
      // Two hex digits parse to 0..255, and the cast keeps the low 8 bits, so "FF" is stored as
      // -1.
      outputArray[offset++] = (byte) Integer.parseInt(smallNumber, 16);
    }
    return offset;
  }

  public static String getAsPrintableHex(String uri) {
    byte [] input = getAIDAsByteArray(uri);
    StringBuffer sb = new StringBuffer("0x");
    
    // The & 0xFF mask stops sign extension, so byte 0xA0 prints as a0 rather than ffffffa0, and
    // values below 16 get a leading zero. For "//aid/A000000062/01" the result is
    // "0xa0:0x00:0x00:0x00:0x62:0x01". The uri must have the //aid/ prefix and at least one byte.
    int noSignExtension = input[0] & 0xFF;
    if(noSignExtension < 16)
      sb.append("0");
    sb.append(Integer.toHexString(noSignExtension));
    
    for(int i = 1; i < input.length; i++) {
      sb.append(":");
      sb.append("0x");
      noSignExtension = input[i] & 0xFF;
      if(noSignExtension < 16)
        sb.append("0");
      sb.append(Integer.toHexString(noSignExtension));
    }
    return sb.toString();
  }
}
