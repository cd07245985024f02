package com.sun.javacard.jcasm;

/**
 * A syntax error in a card assembly (.jca) file. The message names the file and the line.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public ParseException(String message) {
    super(message);
  }

  /**
   * Only the message is printed, so output shows the file and line without the exception class
   * name.
   */
  @Override
  public String toString() {
    return getMessage();
  }
}
