/*
 * Holds one instruction operand, which is either a numeric value or a label to be resolved later
 * into a relative branch offset. It also keeps its source position and, for types 7 and 8, the
 * constant it refers to. Its type code decides the encoded width through getSize, and toString
 * prints the value padded to that width. Label operands stay pending until resolveBranch finds the
 * label in the table.
 */
package com.sun.javacard.jcasm;

import java.util.Hashtable;

public final class Operand {
  /** line at which the operand appears in the source file. */
  protected int line;
  /** column at which the operand appears in the source file. */
  protected int column;
  
  private int type;
  private int value;
  private String label;
  private boolean needsResolve;
  private ConstantInfo resolvedTo;

  public Operand(int value, int type, SourceToken token) {
    this.value = value;
    this.type = type;
    if (token != null) {
      line = token.endOffset;
      column = token.lineNumber;
    }
  }

  /**
   * Labels are lowercased here, so resolveBranch looks up the lowercased form.
   */
  public Operand(String label, int type, SourceToken token) {
    this.label = label.toLowerCase();
    this.type = type;
    if (token != null) {
      line = token.endOffset;
      column = token.lineNumber;
    }
    needsResolve = true;
  }

  public final int getValue() {
    return value;
  }

  public final int getType() {
    return type;
  }

  public final int getLine() {
    return line;
  }

  public final int getColumn() {
    return column;
  }

  /**
   * Tell operand what constant it corresponds to.
   */
  public final void setResolvedTo(ConstantInfo info) {
    // Only types 7 and 8 carry a constant reference; both preconditions are checked through
    // CardUtils.requireCondition0.
    com.sun.javacard.classfile2.CardUtils.requireCondition0(info != null, "info != null");
    com.sun.javacard.classfile2.CardUtils.requireCondition0(type == 8 || type == 7, "type");
    resolvedTo = info;
  }

  /**
   * Returns what constant this operand corresponds to.
   */
  public final ConstantInfo getResolvedTo() {
    com.sun.javacard.classfile2.CardUtils.requireCondition0(resolvedTo != null, "resolvedTo != null");
    com.sun.javacard.classfile2.CardUtils.requireCondition0(type == 8 || type == 7, "type");
    return resolvedTo;
  }

  /**
   * Value operands return at once. A missing label is reported with its position and leaves the
   * operand pending. For type 10 the difference must fit a signed byte, and for type 11 a signed
   * short. For example, a label at 20 with offset 150 gives -130, which is out of byte range, so
   * the value becomes 0, an error is reported, and the operand is still marked resolved. Other
   * types stay pending.
   */
  protected final void resolveBranch(Hashtable labelTable, int offset) {
    if (!needsResolve) {
      return;
    }
    Integer I = (Integer) labelTable.get(label);
    if (I == null) {
      Formatter.errorFormatted("operand.0", new Object[] { label,
          new Integer(line), new Integer(column) });
      return;
    }
    int labelOffset = I.intValue();
    switch (type) {
    case 10:
      value = labelOffset - offset;
      if (value < -128 || value > 127) {
        value = 0;
        Formatter.errorFormatted("parser.ByteBranch", new Object[] { "?",
            label, new Integer(line), new Integer(column) });
        com.sun.javacard.classfile2.CardUtils.indentWidth++;
      }
      break;
    case 11:
      value = labelOffset - offset;
      if (value < -32768 || value > 32767) {
        value = 0;
        Formatter.errorFormatted("parser.ShortBranch", new Object[] { "?",
            label, new Integer(line), new Integer(column) });
      }
      break;
    default:
      return;
    }
    needsResolve = false;
  }

  /**
   * Widths match the branch ranges above: type 10 takes one byte, type 11 takes two, and types 5
   * and 6 take four. Any other type is passed to requireCondition1 as a failed condition, and if
   * control returns the size is 0.
   */
  public final int getSize() {
    int result = 0;
    switch (type) {
    case 1:
    case 2:
    case 7:
    case 9:
    case 10:
    case 12:
      result = 1;
      break;
    case 3:
    case 4:
    case 8:
    case 11:
      result = 2;
      break;
    case 5:
    case 6:
      result = 4;
      break;
    default:
      com.sun.javacard.classfile2.CardUtils.requireCondition1(false, "type");
    }
    return result;
  }

  /**
   * A size of 0 matches no case and yields an empty string.
   */
  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    switch (getSize()) {
    case 1:
      sb.append(Formatter.hexByte((byte) value));
      break;
    case 2:
      sb.append(Formatter.hexShort((short) value));
      break;
    case 4:
      sb.append(Formatter.hexInt(value));
      break;
    }
    return sb.toString();
  }
}
