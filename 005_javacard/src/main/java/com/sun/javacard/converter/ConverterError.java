package com.sun.javacard.converter;

/**
 * Superclass for unrecoverable errors within the converter system.
 */
public class ConverterError extends Error {
  public ConverterError() {}
  public ConverterError(String s) { super(s); }
}
