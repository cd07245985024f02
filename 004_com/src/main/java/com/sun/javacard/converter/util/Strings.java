package com.sun.javacard.converter.util;

import com.sun.javacard.converter.ConverterException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class provides methods to process byte, short, int numbers, bytearray, shortarray and  strings. 
 */
public class Strings{
  
  protected static ResourceBundle messages =
    ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
  
  /**
   * Returns a hexadecimal string representation of an unsigned byte value.
   */
  public static final String toHexString(byte v){

    // Masking keeps negative bytes unsigned; there is no padding, so 10 gives "0xA" and -101 gives
    // "0x9B".
    String s = Integer.toHexString(v & 0xFF ).toUpperCase();
    return "0x" + s;

  }
  
  /**
   * Returns a hexadecimal string representation of an unsigned short value
   * with leading "0" if necessary.
   */     
  public static final String toHexString(short v){

    String s = Integer.toHexString(v & 0xFFFF).toUpperCase();
    // Left-pads to four digits with no "0x" prefix, e.g. 0x1F gives "001F" and -1 gives "FFFF".
    int num = 4 - s.length();
    StringBuffer s1 = new StringBuffer();
    while (num != 0){
      s1.append("0");
      num--;
    }
    s1.append(s);
    return s1.toString();

  }
  
  /**
   * Returns a hexadecimal string representation of an unsigned int value
   * with leading "0" if necessary.
   */
  public static final String toHexString(int v){

    // Converting through long keeps negative ints unsigned; padded to eight digits, e.g. -1 gives
    // "FFFFFFFF".
    String s = Long.toHexString( v & 0xFFFFFFFFL).toUpperCase();
    int num = 8 - s.length();
    StringBuffer s1 = new StringBuffer();
    while (num != 0){
      s1.append("0");
      num--;
    }
    s1.append(s);
    return s1.toString(); 

  }
  
  /** Returns a String representation of a byte array, delimited
   * by the given delimiter. Example: 10, -101 with delimiter ", "
   * gives "0xA, 0x9B"
   */
  public static final String toHexString(byte[] h, String delimiter){

    StringBuffer hex = new StringBuffer();
    // Needs at least one element; an empty array throws ArrayIndexOutOfBoundsException.
    hex.append(toHexString(h[0]));
    for(int i=1; i<h.length; ++i){
      hex.append(delimiter).append(toHexString(h[i]));
    }
    return hex.toString();

  }
  
  public static byte[] toByteArray(String str, String delim) throws Exception{
    
    String ts[] = toStrings(str, delim);
    byte[] ts2 = new byte[ts.length];
    for (int i = 0; i<ts.length; i++){
      // Tokens may be decimal, hex ("0x1F") or octal ("017"); values above 255 are rejected, and
      // negatives keep their low byte, e.g. "-1" gives 0xFF.
      ts2[i] = Integer.decode(ts[i]).byteValue();
      
      if ( (Integer.decode(ts[i])).intValue() > 255 )
        throw new ConverterException(
                         messages.getString("other.2"));
    }
    return ts2;
  }
  
  
  public static String[] toStrings(String input, String delim){
    
    // Consecutive delimiters yield no empty tokens, e.g. "1,,2" gives two entries.
    StringTokenizer tok = new StringTokenizer(input, delim);
    String[] res = new String[tok.countTokens()];
    int i = 0;
    while(tok.hasMoreTokens())
      res[i++] = tok.nextToken();
    
    return res;
  }
  
  /**
   * Returns the first two bytes of the SHA digest of the UTF-8 encoded
   * string as a short, or -1 if they cannot be computed.
   */
  public static final short computeShortHash(String str){
    short shortHash = -1;
      try {
            byte digest[] =
                MessageDigest.getInstance("SHA").digest(
                    str.getBytes("UTF-8"));
            if (digest.length < 2) {
                shortHash = -1;
            } else {
                // Big-endian from the first two digest bytes. The cast drops the sign extension of
                // the first byte, so 0x12 and 0xAB give 0x12AB.
                shortHash = (short) (digest[0] << 8 | digest[1] & 0xff);
            }    
      } catch (IOException e) {
          // Encoding failure yields -1, though every Java platform must support UTF-8.
          shortHash = -1;
      } catch (NoSuchAlgorithmException e) {
          // A missing digest algorithm becomes an unchecked SecurityException.
          throw new SecurityException(e.getMessage());
      }
      return shortHash;
  }
  
  
  /**
   * Returns a hexadecimal string representation of an unsigned byte value
   * with leading "0" if necessary.
   */
  public static final String toHexString_0(byte v){

    int i  = v & 0xFF;
    // Values 0 to 15 get a leading zero; the result is lower case, e.g. 10 gives "0a".
    if (i > 15)
      return Integer.toHexString(i);
    return "0" + Integer.toHexString(i);
  }
  
  /** 
   * Returns a string representation of a byte array in hexadecimal format
   * with leading "0" if necessary.
   */
  public static final String toHexString(byte[] h){

    if (h==null) return "";

    StringBuffer hex = new StringBuffer();
    for (byte b: h)
      hex.append(toHexString_0(b));
    // Upper-cased once for the whole string, e.g. {10, -1} gives "0AFF".
    return hex.toString().toUpperCase();

  }

  
   /**
   * Returns a String representation of an AID, with the first five bytes
   * as RID and the rest as PIX. Example //aid/A000000001/0102.
   */
  public static final String toAidURI(byte[] aid){
    
    // aid must hold at least five bytes; a shorter array makes the PIX size negative and throws
    // NegativeArraySizeException, and exactly five gives an empty PIX.
    byte [] RID = new byte[5];
    byte [] PIX = new byte[aid.length - 5];
    
    for(int k=0; k<RID.length; ++k){
      RID[k] = aid[k];
    }
    
    int l = 0;
    for(int m=5; m<aid.length; ++m){
      PIX[l] = aid[m];
      l++;
    }
    
    StringBuffer uriBuffer = new StringBuffer();
    uriBuffer.append("//aid/" + toHexString(RID) + "/" + toHexString(PIX));
    return (uriBuffer.toString());
  }
}
