package com.sun.javacard.util;

/**
 * Base64 text of the signature and certificate written by the signer.
 */
public class Base64 {

  public static String encode(byte[] data) {
    // Standard Base64 alphabet with padding and no line breaks.
    return java.util.Base64.getEncoder().encodeToString(data);
  }
}
