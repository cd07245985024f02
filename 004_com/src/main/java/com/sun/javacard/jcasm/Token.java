package com.sun.javacard.jcasm;

/**
 * One token of a card assembly (.jca) file, as read by Parser: its kind (a ParserConstants
 * constant), its text and where it starts in the source.
 */
public class Token {

  /** The token kind, one of the ParserConstants kinds. */
  public int kind;

  /**
   * Where the token's first character stands in the source. The constructor leaves both at 0 until
   * the parser sets them.
   */
  public int beginLine;
  public int beginColumn;

  /** The text of the token as it stands in the source. */
  public String image;

  public Token(int kind, String image) {
    this.kind = kind;
    this.image = image;
  }
}
