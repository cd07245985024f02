/*
 * Turns one field into a fixed 7-byte descriptor entry: token, access flags, three reference bytes
 * and a two-byte type. The constructor computes every value, adding a non-primitive field type to
 * the shared pool passed in, so toBytes and toString only write out stored numbers.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.jcasm.ClassDef;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.InitialValue;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.TypeDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

final class FieldInfo {
  private MemberInfo field;
  private ClassDef owner;
  private int accessFlags;
  private int token;
  private int typeRef;
  private int fieldRef;
  private int classRef;
  private int type;

  FieldInfo(ClassDef owner, MemberInfo field, ConstantPool cp) {
    this.owner = owner;
    this.field = field;
    InitialValue iv = field.getInitialValue();
    // A field without an initial value gets token 0xFF; otherwise the token is the initial value's
    // index.
    if (iv == null) {
      token = 0x000000ff;
    } else {
      token = iv.getIndex();
    }
    int modifiers = field.getModifiers();
    accessFlags |= Modifier.isPublic(modifiers) ? 0x01 : 0;
    accessFlags |= Modifier.isPrivate(modifiers) ? 0x02 : 0;
    accessFlags |= Modifier.isProtected(modifiers) ? 0x04 : 0;
    accessFlags |= Modifier.isStatic(modifiers) ? 0x08 : 0;
    accessFlags |= Modifier.isFinal(modifiers) ? 0x10 : 0;

    // A static field splits its own relocated offset into high and low bytes and leaves classRef
    // at 0; for example, offset 0x0123 gives fieldRef 0x01 and typeRef 0x23. An instance field
    // splits the owner class's offset into classRef and fieldRef, and its typeRef equals token
    // whether or not an initial value exists.
    if ((accessFlags & 0x08) != 0) {
      fieldRef = (field.getRelocatedOffset() >> 8) & 0xff;
      typeRef = field.getRelocatedOffset() & 0xff;
    } else {
      classRef = (owner.getRelocatedOffset() >> 8) & 0xff;
      fieldRef = owner.getRelocatedOffset() & 0xff;
      typeRef = (iv == null) ? token : iv.getIndex();
    }

    TypeDescriptor td = field.getDescriptor();
    if (td.isPrimitive()) {
      String typeString = td.getName();
      if (typeString.equals("Z")) {
        type = 0x8002;
      } else if (typeString.equals("B")) {
        type = 0x8003;
      } else if (typeString.equals("S")) {
        type = 0x8004;
      } else if (typeString.equals("I")) {
        type = 0x8005;
      } else {
        throw new InternalError();
      }
    } else {
      type = cp.addFieldRef(field);
    }
  }

  final byte[] toBytes() {
    // The written size is fixed at 7, which is what ClassInfo.computeLength counts per field.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(7);
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      dos.writeByte(token);
      dos.writeByte(accessFlags);
      dos.writeByte(classRef);
      dos.writeByte(fieldRef);
      dos.writeByte(typeRef);
      dos.writeShort(type);
      dos.flush();
    } catch (IOException ex) {
      return null;
    }
    CardUtils.requireCondition2
        ((7) == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("token: " + token + ", access_flags: " +
        Formatter.hexByte((byte) accessFlags));
    sb.append(" // " + field.getName() + Formatter.lineSeparator);
    sb.append("field_ref: 0x" + Formatter.hexByte((byte) classRef));
    sb.append(":0x" + Formatter.hexByte((byte) fieldRef));
    sb.append(":0x" + Formatter.hexByte((byte) typeRef));
    sb.append(", type: 0x" + Formatter.hexShort((short) type));
    return sb.toString();
  }
}
