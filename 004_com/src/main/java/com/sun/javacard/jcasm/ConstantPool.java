/*
 * Collects one package's constant pool entries in insertion order, where an entry's index is its
 * position. toString prints them in that order.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Vector;

public class ConstantPool {

  protected Vector<Info> cpVector;
  private JCPackage jPackage;
  private boolean printedError;

  public ConstantPool(JCPackage p) {
    jPackage = p;
    cpVector = new Vector<Info>();
  }

  void addConstantPoolEntry(Info info) {
    if (info == null) {
      throw new NullPointerException();
    }
    cpVector.addElement(info);
    // Entries past 65535 are still kept; the flag makes the error print only on the first
    // overflowing addition, not on every later one.
    if (cpVector.size() > 65535 && !printedError) {
      Object[] args = { jPackage.getName() };
      Msg.error("package.2", args);
      printedError = true;
    }
  }

  /**
   * A negative index throws, but an index past the end returns null.
   */
  public Info getConstantPoolEntry(int index) {
    if (index < 0) {
      throw new IllegalArgumentException();
    }
    if (index >= cpVector.size()) {
      return null;
    }
    return cpVector.elementAt(index);
  }

  public Enumeration<Info> elements() {
    return cpVector.elements();
  }

  public int getCount() {
    return cpVector.size();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(".constantPool {" + Msg.eol);
    for (Info info : cpVector) {
      sb.append(info + ";" + Msg.eol);
    }
    sb.append("}");
    return sb.toString();
  }
}
