package com.sun.javacard.converter;

/**
 * InvalidArgsException is thrown if arguments are wrong.
 */

public class InvalidArgsException extends Exception {
  
  /**
   * Fixed so the serialized form stays compatible across builds.
   */
  static private final long serialVersionUID = 8743451040339070827L;
}
