/*
 * Builds one class descriptor entry from a ClassDef and serializes it. The constructor takes the
 * class's token and access bits and fills vectors of InterfaceTable, FieldInfo and MethodInfo,
 * handing fields and methods the type-descriptor pool the caller passes in. computeLength derives
 * the byte size from the vector counts alone. toBytes writes a header and then every interface,
 * field and method entry in that order, checking the total against computeLength. toString prints
 * the same data.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.ClassDef;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.InterfaceTable;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.MethodDef;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

final class ClassInfo {
  private ClassDef jcClass;
  private Vector interfaces;
  private Vector fields;
  private Vector methods; // MethodInfo
  private int token;
  private int accessFlags;

  ClassInfo(ClassDef clinfo, ConstantPool cp) {
    this.jcClass = clinfo;
    this.token = clinfo.getIdentifier().getToken();
    // Tokens of 0x7FFF or more become 0xFF; others pass through, and writeByte in toBytes keeps
    // only their low eight bits, so 0x0105 is written as 0x05.
    if (token >= 0x7FFF) {
      token = 0x000000ff;
    }
    int modifiers = clinfo.getModifiers();
    accessFlags |= Modifier.isPublic(modifiers) ? 0x0001 : 0;
    accessFlags |= Modifier.isFinal(modifiers) ? 0x0010 : 0;
    accessFlags |= Modifier.isInterface(modifiers) ? 0x0040 : 0;
    accessFlags |= Modifier.isAbstract(modifiers) ? 0x0080 : 0;

    interfaces = new Vector();
    fields = new Vector();
    methods = new Vector();

    for (Enumeration e = jcClass.interfaceTables.elements();
        e.hasMoreElements();) {
      InterfaceTable it = (InterfaceTable) e.nextElement();
      interfaces.addElement(it);
    }

    for (Enumeration e = clinfo.getFields(); e.hasMoreElements();) {
      MemberInfo fi = (MemberInfo) e.nextElement();

      // static final primitive fields are left out
      if (Modifier.isFinal(fi.getModifiers()) &&
          Modifier.isStatic(fi.getModifiers()) &&
          fi.getDescriptor().isPrimitive()) {
        continue;
      }

      // Building a FieldInfo can add a non-primitive field type to cp right away, so the shared
      // pool grows as classes are collected.
      FieldInfo fir = new FieldInfo(clinfo, fi, cp);
      fields.addElement(fir);
    }

    for (Enumeration e = clinfo.getMethods(); e.hasMoreElements();) {
      MethodDef mi = (MethodDef) e.nextElement();
      // MethodInfo only keeps the method and cp here; its type offset is fetched from cp when it
      // is written or printed.
      MethodInfo mir = new MethodInfo(mi, cp);
      methods.addElement(mir);
    }
  }

  /**
   * Size follows from counts alone: 9 header bytes, 2 per interface, 7 per field and 12 per
   * method. For example, 1 interface, 2 fields and 3 methods give 9 + 2 + 14 + 36 = 61.
   */
  final int computeLength() {
    int size = ((9 + (interfaces.size() << 1)));
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      e.nextElement();
      size += 7;
    }
    for (Enumeration e = methods.elements(); e.hasMoreElements();) {
      e.nextElement();
      size += 12;
    }
    return size;
  }

  final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(computeLength());
    DataOutputStream dos = new DataOutputStream(bos);
    byte[] base;
    InterfaceTable interfaceTable;
    FieldInfo fi;
    MethodInfo mi;
    try {
      // Six header values make the 9 bytes computeLength starts with: token and flags bytes, the
      // class offset short, the interface count byte, and the field and method count shorts. The
      // interface count keeps only its low eight bits.
      dos.writeByte(token);
      dos.writeByte(accessFlags);
      dos.writeShort(jcClass.getRelocatedOffset());
      dos.writeByte(interfaces.size());
      dos.writeShort(fields.size());
      dos.writeShort(methods.size());

      for (Enumeration e = interfaces.elements(); e.hasMoreElements();) {
        interfaceTable = (InterfaceTable) e.nextElement();
        if (interfaceTable.isResolved()) {
          // Both interface forms take two bytes, which keeps computeLength's 2 bytes per interface
          // correct whether or not the table is resolved.
          dos.writeShort(interfaceTable.getResolvedClass().getRelocatedOffset());
        } else {
          // external reference: package index with the high bit set, then the class token
          dos.writeByte(interfaceTable.getOwner().getConstantPool().
              getPackageIndex(interfaceTable.getClassId().getPackageRef()) | 0x80);
          dos.writeByte(interfaceTable.getClassId().getToken());
        }
      }

      for (Enumeration e = fields.elements(); e.hasMoreElements();) {
        fi = (FieldInfo) e.nextElement();
        base = fi.toBytes();
        dos.write(base, 0, base.length);
      }

      for (Enumeration e = methods.elements(); e.hasMoreElements();) {
        mi = (MethodInfo) e.nextElement();
        base = mi.toBytes();
        dos.write(base, 0, base.length);
      }

      dos.flush();
    } catch (IOException ex) {
      return null;
    }
    // computeLength is recomputed here and must equal the number of bytes written.
    CardUtils.requireCondition2
        (computeLength() == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("token: " + token + ", access_flags: " +
        Formatter.hexByte((byte) accessFlags) + Formatter.lineSeparator);
    sb.append("interface_count: " + interfaces.size());
    sb.append(", field_count: " + fields.size());
    sb.append(", method_count: " + methods.size() + Formatter.lineSeparator);

    InterfaceTable interfaceTable;

    sb.append("interfaces:" + Formatter.lineSeparator);
    for (Enumeration e = interfaces.elements(); e.hasMoreElements();) {
      interfaceTable = (InterfaceTable) e.nextElement();

      // Printing mirrors toBytes: a hex offset for resolved interfaces, otherwise the flagged
      // package byte, a dot and the class token.
      if (interfaceTable.isResolved()) {
        sb.append(Formatter.hexShort((short) interfaceTable.getResolvedClass().getRelocatedOffset()));
      } else {
        sb.append(Formatter.hexByte
            ((byte) (interfaceTable.getOwner().getConstantPool().getPackageIndex(interfaceTable.getClassId().getPackageRef()) | 0x80)));
        sb.append(".");
        sb.append(Formatter.hexByte((byte) interfaceTable.getClassId().getToken()));
      }
    }

    sb.append("field_descriptor_info:" + Formatter.lineSeparator);
    FieldInfo fi;
    for (Enumeration e = fields.elements(); e.hasMoreElements();) {
      fi = (FieldInfo) e.nextElement();
      sb.append(fi + Formatter.lineSeparator);
    }
    sb.append("method_descriptor_info:" + Formatter.lineSeparator);
    MethodInfo mi;
    for (Enumeration e = methods.elements(); e.hasMoreElements();) {
      mi = (MethodInfo) e.nextElement();
      sb.append(mi + Formatter.lineSeparator);
    }
    return sb.toString();
  }
}
