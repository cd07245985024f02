/*
 * Collects one ClassInfo per added class, plus a type-descriptor pool they all share, then
 * serializes the whole component. addClass builds each ClassInfo at once, so field types enter the
 * pool during collection, while method types reach the pool only as each class is written. toBytes
 * writes the Component header, a class count byte, every class entry and finally the pool.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.ClassDef;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DescriptorComponent holds the class_descriptor_info structures
 * of the package, followed by the shared type descriptors.
 */

public final class DescriptorComponent extends Component {

  private Vector classes = new Vector();
  private ConstantPool typeDescriptors;

  public DescriptorComponent(CapPackage context) {
    super(context);
    typeDescriptors = new ConstantPool(context);
  }

  public final void addClass(ClassDef info) {
    // The class count is written with writeByte, so this limit keeps it within one byte; adding a
    // 256th class reports error cap.5 and ends the process with status 1.
    if (classes.size() < 255) {
      ClassInfo ci = new ClassInfo(info, typeDescriptors);
      classes.addElement(ci);
    } else {
      Formatter.errorFormatted("cap.5", null);
      System.exit(1);
    }
  }

  @Override
  public final int getDataSize() {
    // One byte for the class count, plus each class's computed length, plus the current size of
    // the shared pool.
    int size = 1;
    for (Enumeration e = classes.elements(); e.hasMoreElements();) {
      ClassInfo ci = (ClassInfo) e.nextElement();
      size += ci.computeLength();
    }
    size += typeDescriptors.getSize();
    return size;
  }

  @Override
  protected final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(getTotalSize());
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      byte[] base = super.toBytes();
      dos.write(base, 0, base.length);

      dos.writeByte(classes.size());
      for (Enumeration e = classes.elements(); e.hasMoreElements();) {
        ClassInfo ci = (ClassInfo) e.nextElement();
        base = ci.toBytes();
        dos.write(base, 0, base.length);
      }

      // The pool is written after the classes so that it includes whatever the classes'
      // MethodInfo.toBytes calls passed to addMethodRef.
      base = typeDescriptors.toByteArray();
      dos.write(base, 0, base.length);

      dos.flush();
    } catch (IOException ex) {
      return null;
    }
    CardUtils.requireCondition2
        (getTotalSize() == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("Count: " + classes.size() + Formatter.lineSeparator);
    for (Enumeration e = classes.elements(); e.hasMoreElements();) {
      ClassInfo ci = (ClassInfo) e.nextElement();
      sb.append("Class_descriptor_info: " + Formatter.lineSeparator);
      sb.append(ci);
      sb.append(Formatter.lineSeparator);
    }
    sb.append("type_descriptor_info:" + Formatter.lineSeparator);
    sb.append(typeDescriptors);
    return sb.toString();
  }
}
