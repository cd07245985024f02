package com.sun.javacard.converter;

/**
 * Thrown to stop the conversion when errors were found.
 */
public class ConverterException extends Exception {
  public ConverterException() {}
  public ConverterException(String s) { super(s); }
}
