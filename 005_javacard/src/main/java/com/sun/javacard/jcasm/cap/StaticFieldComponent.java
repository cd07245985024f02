/*
 * Builds the static field component. addStaticFields is called for each class to sort its static
 * fields into four lists and to gather the image counts and initializer entries. assignOffsets or
 * collectOffsets then lay the fields out in list order. toBytes writes the inherited header, the
 * image size, the reference count, the array initializers, the default and non-default byte counts
 * and the raw primitive values, and checks the length against getTotalSize. Static fields that are
 * both final and primitive are left out.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.AsmClass;
import com.sun.javacard.jcasm.Attributes2;
import com.sun.javacard.jcasm.CapPackage;
import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.TypeDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public final class StaticFieldComponent extends Component {

  /**
   * Holds raw big-endian values for initialized primitive fields, written after the two counts in
   * toBytes.
   */
  private Vector primitiveInits;
  /**
   * Holds one array initializer per reference field with a non-default value, in the same order as
   * the first field list.
   */
  private Vector arrayInits = new Vector();
  /**
   * referenceCount counts reference fields, while the other two counters are byte totals of
   * primitive fields with and without an initial value.
   */
  private int referenceCount;
  private int nonDefaultCount;
  private int defaultCount;
  private Vector refFields;
  private Vector primitiveFields;
  private Vector refFieldsNoInit;
  private Vector constFields;
  /**
   * Set when the package's fixup count is zero or below; each reference field with a non-default
   * initializer is then reported through errorFormatted.
   */
  private boolean warnStatic;

  public StaticFieldComponent(CapPackage container) {
    super(container);
    primitiveInits = new Vector();
    refFields = new Vector();
    primitiveFields = new Vector();
    refFieldsNoInit = new Vector();
    constFields = new Vector();
    warnStatic = container.getFixupCount() <= 0;
  }

  /**
   * References count two bytes each, so 2 references, a 2-byte default field and a 4-byte
   * initialized field give 4 + 2 + 4 = 10.
   */
  final int getImageSize() {
    return defaultCount + nonDefaultCount + (referenceCount << 1);
  }

  final int getArrayInitCount() {
    return arrayInits.size();
  }

  /**
   * Sums element bytes only, dropping each entry's three-byte header.
   */
  final int getArrayInitDataSize() {
    int result = 0;
    for (Enumeration el = arrayInits.elements(); el.hasMoreElements();) {
      result += ((ArrayInit) el.nextElement()).getSize() - 3;
    }
    return result;
  }

  @Override
  public final int getDataSize() {
    // Ten bytes cover the five two-byte counts written by toBytes. The array initializers are
    // added in full, and the raw primitive entries add exactly nonDefaultCount bytes.
    int size = 10;
    for (Enumeration el = arrayInits.elements(); el.hasMoreElements();) {
      size += ((ArrayInit) el.nextElement()).getSize();
    }
    size += nonDefaultCount;
    return size;
  }

  @Override
  protected final byte[] toBytes() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      byte[] hdr = super.toBytes();
      dos.write(hdr, 0, hdr.length);
      dos.writeShort(getImageSize());
      dos.writeShort(referenceCount);
      dos.writeShort(arrayInits.size());
      for (Enumeration el = arrayInits.elements(); el.hasMoreElements();) {
        byte[] ai = ((ArrayInit) el.nextElement()).toBytes();
        dos.write(ai, 0, ai.length);
      }
      dos.writeShort(defaultCount);
      dos.writeShort(nonDefaultCount);
      for (Enumeration e2 = primitiveInits.elements(); e2.hasMoreElements();) {
        byte[] b = ((ArrayInit) e2.nextElement()).toBytes();
        dos.write(b, 0, b.length);
      }
      dos.flush();
    } catch (IOException e) {
      // A write failure gives null instead of a byte array.
      return null;
    }
    com.sun.javacard.classfile2.CardUtils.requireCondition2(getTotalSize() == bos.size(), "size() != bos.size()");
    return bos.toByteArray();
  }

  /**
   * Records each field's offset under its name, in the same order assignOffsets uses, without
   * changing the fields; a later field with the same name replaces the earlier map entry.
   */
  protected final void collectOffsets(Map offsets) {
    Vector[] lists = new Vector[4];
    lists[0] = refFields;
    lists[1] = primitiveFields;
    lists[2] = refFieldsNoInit;
    lists[3] = constFields;
    int offset = 0;
    for (int i = 0; i < lists.length; i++) {
      for (Enumeration e = lists[i].elements(); e.hasMoreElements();) {
        MemberInfo fd = (MemberInfo) e.nextElement();
        offsets.put(fd.getName(), new Integer(offset));
        offset += fd.getValueSize();
      }
    }
  }

  /**
   * Primitive fields with attributes become raw value entries and join the fourth list, while
   * those without attributes join the third list as default bytes. Reference fields always raise
   * referenceCount. They join the second list when they have no attributes or default ones, and
   * otherwise join the first list with a matching array initializer.
   */
  public final void addStaticFields(AsmClass c) {
    for (Enumeration el = c.getFields(); el.hasMoreElements();) {
      MemberInfo fd = (MemberInfo) el.nextElement();
      if (Modifier.isStatic(fd.getModifiers())) {
        if (!Modifier.isFinal(fd.getModifiers()) || !fd.getDescriptor().isPrimitive()) {
          TypeDescriptor fdesc = fd.getDescriptor();
          Attributes2 attrs = fd.getAttributes();
          if (fdesc.isPrimitive()) {
            if (attrs != null) {
              nonDefaultCount += fd.getValueSize();
              primitiveInits.addElement(new ArrayInit(fd.getValueSize(), attrs
                  .getValue()));
              constFields.addElement(fd);
            } else {
              defaultCount += fd.getValueSize();
              refFieldsNoInit.addElement(fd);
            }
            continue;
          }
          referenceCount++;
          if (attrs == null) {
            primitiveFields.addElement(fd);
          } else if (attrs.isDefault()) {
            primitiveFields.addElement(fd);
          } else {
            if (warnStatic) {
              Formatter.errorFormatted("static.1", new Object[] { c.getName() });
            }
            // The element type comes from the attributes when the descriptor is not an array type
            // but the attributes name one; otherwise the field's own descriptor name is used, such
            // as [S.
            if (!fdesc.isArray() && attrs.getArrayType() != null) {
              arrayInits.addElement(new ArrayInit(attrs.getArrayType().getName(), attrs.getValues()));
            } else {
              arrayInits
                  .addElement(new ArrayInit(fdesc.getName(), attrs.getValues()));
            }
            refFields.addElement(fd);
          }
        }
      }
    }
  }

  /**
   * Offsets run through all four lists in order without reset, so if the first list holds two
   * fields of size 2, the second list starts at offset 4. collectOffsets must keep this same
   * order.
   */
  final void assignOffsets() {
    int offset = 0;
    for (Enumeration e = refFields.elements(); e.hasMoreElements();) {
      MemberInfo fd = (MemberInfo) e.nextElement();
      fd.setOffset(offset);
      offset += fd.getValueSize();
    }
    for (Enumeration e = primitiveFields.elements(); e.hasMoreElements();) {
      MemberInfo fd = (MemberInfo) e.nextElement();
      fd.setOffset(offset);
      offset += fd.getValueSize();
    }
    for (Enumeration e = refFieldsNoInit.elements(); e.hasMoreElements();) {
      MemberInfo fd = (MemberInfo) e.nextElement();
      fd.setOffset(offset);
      offset += fd.getValueSize();
    }
    for (Enumeration e = constFields.elements(); e.hasMoreElements();) {
      MemberInfo fd = (MemberInfo) e.nextElement();
      fd.setOffset(offset);
      offset += fd.getValueSize();
    }
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append("Image Size: " + getImageSize() + Formatter.lineSeparator);
    sb.append("First Reference Count: " + referenceCount + Formatter.lineSeparator);
    sb.append("Array Init Count: " + arrayInits.size() + Formatter.lineSeparator);
    for (Enumeration e = arrayInits.elements(); e.hasMoreElements();) {
      ArrayInit ai = (ArrayInit) e.nextElement();
      sb.append("Array Init: " + Formatter.toHexString(ai.toBytes())
          + Formatter.lineSeparator);
    }
    sb.append("Default Value Count: " + defaultCount + Formatter.lineSeparator);
    sb.append("Non-Default Value Count: " + nonDefaultCount
        + Formatter.lineSeparator);
    for (Enumeration e = primitiveInits.elements(); e.hasMoreElements();) {
      ArrayInit ai = (ArrayInit) e.nextElement();
      sb.append("Primitive Init: " + Formatter.toHexString(ai.toBytes())
          + Formatter.lineSeparator);
    }

    return sb.toString();
  }

  /**
   * The cast to short makes counts above 32767 come back negative.
   */
  public final short getReferenceCount() {
    return (short) referenceCount;
  }

  /**
   * n from 1 to 4 selects the lists in layout order, and any other n gives null.
   */
  public final Vector getFieldList(int n) {
    switch (n) {
    case 1:
      return refFields;
    case 2:
      return primitiveFields;
    case 3:
      return refFieldsNoInit;
    case 4:
      return constFields;
    }
    return null;
  }
}
