/*
 * Unrecoverable converter error; the harness logs it, prints its trace and exits.
 */
package com.sun.javacard.converter;

/**
 * Fatal errors.
 */
public final class ConverterFatalError extends ConverterError {
  public ConverterFatalError() {}
  public ConverterFatalError(String s) { super(s); }
}
