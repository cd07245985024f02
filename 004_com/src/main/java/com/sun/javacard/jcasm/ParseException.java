package com.sun.javacard.jcasm;

/**
 * A syntax error in a card assembly (.jca) file. The message names the file and the line, and
 * currentToken is the last token read before the error.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public Token currentToken;

  public ParseException(String message) {
    super(message);
  }

  public ParseException(String message, Token currentToken) {
    super(message);
    this.currentToken = currentToken;
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
