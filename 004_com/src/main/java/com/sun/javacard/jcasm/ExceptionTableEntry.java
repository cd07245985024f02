/*
 * One exception handler record of a method: start, end and catch positions given either as labels
 * or as numeric offsets, plus an operand naming the caught class. fixup resolves labels against
 * the method's symbol table. Offsets are kept relative to the method body and shifted by base(),
 * which is the method header length plus the method's relocation address once the method is
 * relocated. toByteArray and toString emit the 8-byte record, and the catch class value depends on
 * the global mode.
 */
package com.sun.javacard.jcasm;

import java.util.Hashtable;
import java.util.Locale;

public class ExceptionTableEntry {

  protected JCMethod parent;
  /**
   * Label names, lowercased; null when an offset was given instead.
   */
  protected String startBlock;
  protected int startOffset;
  protected String endBlock;
  protected int endOffset;
  protected String catchBlock;
  protected int catchOffset;

  protected Operand index;

  /**
   * Set by the offset-only constructor so fixup keeps the given offsets.
   */
  boolean noFixupRequired = false;
  /**
   * Set by ExceptionTable.fixup and encoded as the top bit of the length.
   */
  protected boolean isOuterMost;

  /**
   * Labels are lowercased with Locale.US so the result does not vary with the default locale; a
   * null operand leaves its offset at 0.
   */
  public ExceptionTableEntry(JCMethod parent, String startBlock, Operand startOffset,
      String endBlock, Operand endOffset, String catchBlock, Operand catchOffset, Operand index) {
    this.parent = parent;
    if (startBlock != null) {
      this.startBlock = startBlock.toLowerCase(Locale.US);
    }
    if (startOffset != null) {
      this.startOffset = startOffset.getValue();
    }
    if (endBlock != null) {
      this.endBlock = endBlock.toLowerCase(Locale.US);
    }
    if (endOffset != null) {
      this.endOffset = endOffset.getValue();
    }
    if (catchBlock != null) {
      this.catchBlock = catchBlock.toLowerCase(Locale.US);
    }
    if (catchOffset != null) {
      this.catchOffset = catchOffset.getValue();
    }
    this.index = index;
  }

  public ExceptionTableEntry(JCMethod parent, int startOffset, int endOffset, int catchOffset,
      Operand index) {
    this.parent = parent;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.catchOffset = catchOffset;
    this.index = index;
    noFixupRequired = true;
  }

  /**
   * Absolute address: header length 3, method relocated at 0x100 and start offset 5 give 0x108.
   */
  public int getStartOffset() {
    return startOffset + base();
  }

  /**
   * Not shifted by base, since the shift cancels out between end and start.
   */
  public int getActiveLength() {
    return endOffset - startOffset;
  }

  public int getHandlerOffset() {
    return catchOffset + base();
  }

  public void reIndex() {
    index.reIndex();
  }

  /**
   * The default is 0 in CAP generation mode and 0xffff otherwise, and only a type 8 operand
   * overrides it. CAP mode uses the operand value directly. Otherwise a resolved class gives its
   * relocated address when it lies in the formatter's current package, or its exported reference
   * when it does not. Without a formatter the default stays, and an unresolved operand or entry
   * gives the raw operand value.
   */
  public int getCatchIndex() {
    int catchIndex = 0;
    if (Globals.getMode() == Globals.MODE_CAPGEN) {
      catchIndex = 0;
    } else {
      catchIndex = 0xffff;
    }
    if (index.getType() == 8) {
      if (Globals.getMode() == Globals.MODE_CAPGEN) {
        catchIndex = index.getValue();
      } else {
        if (index.isResolved()) {
          Info info = index.resolve();
          if (info.isResolved()) {
            JCClass jclass = (JCClass) info.resolve();
            ICrefOutputFormatter crefFormatter = MaskProvider.getOutputFormatter();
            if (crefFormatter == null) {
              // Use the default value computed above
                return (catchIndex);
            } else if (jclass.getParentPackage().equals(crefFormatter.getCurrentPackage())) {
              catchIndex = jclass.getRelocAddr();
            } else {
              catchIndex = crefFormatter.getExportedRefManager().getExportedReference(jclass);
            }
          } else { // info not resolved
            catchIndex = index.getValue();
          }
        } else { // index not resolved
          catchIndex = index.getValue();
        }
      }
    }
    return catchIndex;
  }

  public boolean isOuterMost() {
    return isOuterMost;
  }

  /**
   * Each label present is replaced by its offset from the symbol table. An end before the start is
   * reported, but the values are left as they are.
   */
  public void fixup(Hashtable<String, Integer> symbolTable) {
    if (noFixupRequired) {
      return;
    }
    if (symbolTable == null) {
      throw new NullPointerException();
    }
    if (startBlock != null) {
      startOffset = lookup(symbolTable, startBlock);
    }
    if (endBlock != null) {
      endOffset = lookup(symbolTable, endBlock);
    }
    if (catchBlock != null) {
      catchOffset = lookup(symbolTable, catchBlock);
    }
    if (endOffset < startOffset) {
      Object[] arguments = { parent.getName() };
      Msg.error("exceptiontable.1", arguments);
    }
  }

  /**
   * Reports the missing label and returns 0 instead of throwing, so fixup goes on and can report
   * further problems.
   */
  private int lookup(Hashtable<String, Integer> symbolTable, String symbol) {
    Integer datum = symbolTable.get(symbol);
    if (datum == null) {
      Object[] arguments = { symbol, parent.getName() };
      Msg.error("exceptiontable.0", arguments);
      return 0;
    }
    return datum.intValue();
  }

  public static int size() {
    return 8;
  }

  /**
   * Bytes 0–1 hold the start address, 2–3 the length with the outermost flag in the top bit, 4–5
   * the handler address and 6–7 the catch value, all big-endian. Start 0x108 with length 0x10 and
   * outermost set begins 01 08 80 10.
   */
  public byte[] toByteArray() {
    byte[] array = new byte[size()];
    int length = endOffset - startOffset;

    array[0] = (byte) ((startOffset + base()) >> 8);
    array[1] = (byte) ((startOffset + base()) & 0xff);
    // The length must stay below 0x8000, or its high bit mixes with the outermost flag.
    array[2] = (byte) ((length >> 8) | (isOuterMost ? 0x80 : 0));
    array[3] = (byte) (length & 0xff);
    array[4] = (byte) ((catchOffset + base()) >> 8);
    array[5] = (byte) ((catchOffset + base()) & 0xff);
    int cpIndex = index.getValue();
    // Outside CAP mode, only a type 8 operand writes bytes 6–7: a resolved class gives its
    // relocated address and an unresolved one gives the operand value. Other operand types leave
    // these bytes 0.
    if (Globals.getMode() == Globals.MODE_CAPGEN) {
      array[6] = (byte) ((cpIndex >> 8) & 0xff);
      array[7] = (byte) (cpIndex & 0xff);
    } else if (index.getType() == 8) {
      Info info = index.resolve();
      if (info.isResolved()) {
        JCClass jclass = (JCClass) info.resolve();
        array[6] = (byte) (jclass.getRelocAddr() >> 8);
        array[7] = (byte) (jclass.getRelocAddr() & 0xff);
      } else {
        array[6] = (byte) ((cpIndex >> 8) & 0xff);
        array[7] = (byte) (cpIndex & 0xff);
      }
    }
    return array;
  }

  private int base() {
    // The header length is always added; the relocation address is added only once the method is
    // relocated.
    int base = parent.getMethodHeader().length;
    if (parent.isRelocated()) {
      base += parent.getRelocAddr();
    }
    return base;
  }

  /**
   * Follows the toByteArray layout in hex, but an unrelocated class prints as 0, and the catch
   * value here ignores the mode.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    int length = endOffset - startOffset;

    length |= (isOuterMost ? 0x8000 : 0);
    sb.append(Msg.toHexString((short) (startOffset + base())) + " ");
    sb.append(Msg.toHexString((short) length) + " ");
    sb.append(Msg.toHexString((short) (catchOffset + base())) + " ");
    if (index.getType() == 8) {
      Info info = index.resolve();
      if (info.isResolved()) {
        JCClass jclass = (JCClass) info.resolve();
        if (jclass.isRelocated()) {
          sb.append(Msg.toHexString((short) jclass.getRelocAddr()));
        } else {
          sb.append(Msg.toHexString((short) 0));
        }
      } else {
        sb.append(Msg.toHexString((short) index.getValue()));
      }
    } else {
      sb.append(Msg.toHexString((short) 0));
    }
    sb.append(";");
    return sb.toString();
  }
}
