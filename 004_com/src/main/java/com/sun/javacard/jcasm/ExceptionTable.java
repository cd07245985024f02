/*
 * Keeps a method's exception handler entries in order. fixup resolves each entry's labels through
 * a symbol table and then decides which entries are outermost, and toByteArray concatenates their
 * fixed 8-byte encodings. relocate records the table's own address, which getRelocAddr asserts was
 * set.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ExceptionTable {

  protected Vector<ExceptionTableEntry> entryVector = new Vector<ExceptionTableEntry>();

  protected int relocAddr;
  protected boolean relocated;

  ExceptionTable() {
  }

  public void addExceptionEntry(ExceptionTableEntry entry) {
    entryVector.addElement(entry);
  }

  public Enumeration<ExceptionTableEntry> elements() {
    return entryVector.elements();
  }

  /**
   * Size in bytes at 8 per entry; three entries give 24.
   */
  public int size() {
    return entryVector.size() * ExceptionTableEntry.size();
  }

  public int count() {
    return entryVector.size();
  }

  public void relocate(int address) {
    relocAddr = address;
    relocated = true;
  }

  public boolean isRelocated() {
    return relocated;
  }

  public int getRelocAddr() {
    assert (relocated) : "!relocated";
    return relocAddr;
  }

  /**
   * Has to run before toByteArray, because the outermost flag written into each entry is computed
   * here.
   */
  protected void fixup(Hashtable<String, Integer> symbolTable) {
    if (entryVector.size() == 0) {
      return;
    }
    for (ExceptionTableEntry exe : entryVector) {
      exe.fixup(symbolTable);
    }

    // An entry is outermost unless some later entry starts at or before it and ends at or after
    // its end. With entries covering 10 to 20 and then 5 to 30, the first is not outermost. The
    // last entry is always outermost, since no later entry exists.
    for (int i = 0; i < entryVector.size(); i++) {
      boolean base_is_outside = true;
      ExceptionTableEntry base_entry = entryVector.get(i);

      for (int j = i + 1; j < entryVector.size(); j++) {
        ExceptionTableEntry following_entry = entryVector.get(j);

        if (following_entry.getStartOffset() <= base_entry.getStartOffset()
            && following_entry.getStartOffset()
            + following_entry.getActiveLength() >= base_entry.getStartOffset()
            + base_entry.getActiveLength()) {
          base_is_outside = false;
        }
      }
      base_entry.isOuterMost = base_is_outside;
    }
  }

  public byte[] toByteArray() {
    byte[] array = new byte[size()];
    int offset = 0;
    for (ExceptionTableEntry exe : entryVector) {
      byte[] entry = exe.toByteArray();
      System.arraycopy(entry, 0, array, offset, entry.length);
      offset += entry.length;
    }
    return array;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(".exceptionTable {" + Msg.eol);
    for (ExceptionTableEntry exe : entryVector) {
      sb.append(exe.toString() + Msg.eol);
    }
    sb.append("}");
    return sb.toString();
  }
}
