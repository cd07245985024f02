package com.sun.javacard.converter;

/**
 * HashCollisionException notifies the caller that a hash collision has occured.
 */

public class HashCollisionException extends RuntimeException {
  
  /**
   * Fixed so the serialized form stays compatible across builds.
   */
  static private final long serialVersionUID = 4800628174000880038L;
}
