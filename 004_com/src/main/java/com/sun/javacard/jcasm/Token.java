package com.sun.javacard.jcasm;

/**
 * One token of a card assembly (.jca) file, as read by Parser: its kind (a ParserConstants
 * constant), its text and where it starts and ends in the source.
 */
public class Token {

  /** The token kind, one of the ParserConstants kinds. */
  public int kind;

  public int beginLine;
  public int beginColumn;
  public int endLine;
  public int endColumn;

  /** The text of the token as it stands in the source. */
  public String image;

  /** The token after this one, once it has been read. */
  public Token next;

  public Token(int kind, String image) {
    this.kind = kind;
    this.image = image;
  }

  @Override
  public String toString() {
    return image;
  }
}
