/*
 * Turns one method into a fixed 12-byte descriptor entry. The constructor sets the token and
 * access flags. toBytes reads offset, size and exception data from the MethodDef when it runs, and
 * gets the type offset by passing the method to the shared pool's addMethodRef; toString makes the
 * same addMethodRef call.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.ClassDef;
import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MethodDef;
import com.sun.javacard.jcasm.TypeRef;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

final class MethodInfo {
  private MethodDef method;
  private ConstantPool typeOffsets;
  private int token;
  private int accessFlags;

  MethodInfo(MethodDef mi, ConstantPool cp) {
    this.method = mi;
    this.typeOffsets = cp;
    TypeRef ti = mi.getInfo();
    // A method without type info gets token 0xFF.
    if (ti == null) {
      token = 0x000000ff;
    } else {
      token = ti.getIndex();
    }

    int modifiers = mi.getModifiers();
    accessFlags |= Modifier.isPublic(modifiers) ? 0x01 : 0;
    accessFlags |= Modifier.isPrivate(modifiers) ? 0x02 : 0;
    accessFlags |= Modifier.isProtected(modifiers) ? 0x04 : 0;
    accessFlags |= Modifier.isStatic(modifiers) ? 0x08 : 0;
    accessFlags |= Modifier.isFinal(modifiers) ? 0x10 : 0;
    accessFlags |= Modifier.isAbstract(modifiers) ? 0x40 : 0;
    // Constructors are recognized by name: any name containing "<init>(" gets flag 0x80 on top of
    // its modifier bits.
    if (mi.getName().indexOf("<init>(") != -1) {
      accessFlags |= 0x80;
    }
  }

  final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(12);
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeByte(token);
      dos.writeByte(accessFlags);
      ClassDef owner = method.getOwner();
      // Abstract methods of an interface have no body, so their offset is written as zero.
      if (Modifier.isInterface(owner.getModifiers()) &&
          Modifier.isAbstract(method.getModifiers())) {
        dos.writeShort(0);
      } else {
        dos.writeShort(method.getRelocatedOffset());
      }
      dos.writeShort(typeOffsets.addMethodRef(method));
      // The bytecode count is the method's size minus its header length; for example, size 20 with
      // a 2-byte header gives 18.
      dos.writeShort(method.getSize() - method.getHeader().length);
      ExceptionTable et = method.getAttributes();
      if (et != null) {
        dos.writeShort(et.getCount());
        // The exception index is (offset - 1) / 8 with integer division, so offset 17 gives 2;
        // without a table, both the count and the index are written as 0.
        dos.writeShort((et.getOffset() - 1) / 8);
      } else {
        dos.writeShort(0);
        dos.writeShort(0);
      }
      dos.flush();
    } catch (IOException ex) {
      return null;
    }
    // Seven values of 1+1+2+2+2+2+2 bytes make the 12 bytes that ClassInfo.computeLength counts
    // per method.
    CardUtils.requireCondition2
        ((12) == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Token: " + token + ", access_flags: " +
        Formatter.hexByte((byte) accessFlags) + Formatter.lineSeparator);
    ClassDef owner = method.getOwner();
    if (Modifier.isInterface(owner.getModifiers()) &&
        Modifier.isAbstract(method.getModifiers())) {
      sb.append("method_offset: 0x0000");
    } else {
      sb.append("method_offset: " +
          Formatter.hexShort((short) method.getRelocatedOffset()));
    }

    sb.append(", type_offset: " +
        Formatter.hexShort((short) typeOffsets.addMethodRef(method)));
    sb.append(", bytecode_count: " +
        (method.getSize() - method.getHeader().length));

    sb.append(Formatter.lineSeparator);
    ExceptionTable et = method.getAttributes();
    if (et != null) {
      sb.append("exception table count: " + et.getCount());
      sb.append(", exception table index: " +
          ((et.getOffset() - 4) / 8));
    } else {
      sb.append("exception table size: 0");
      sb.append(", exception table index: 0");
    }
    return sb.toString();
  }
}
