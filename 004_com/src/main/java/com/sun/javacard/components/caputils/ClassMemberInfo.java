/*
 * Holds one method or field entry of the class file being built: access flags, name and descriptor
 * constant-pool indices, and an ordered list of attributes. Callers set the indices and add
 * attributes one at a time. write emits the four header values as two bytes each through
 * Util.getShortBytes, then each attribute's own bytes in insertion order. print dumps the same
 * values for inspection.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ClassMemberInfo {

  short accessFlags;
  short nameIndex;
  short descriptorIndex;
  /**
   * Kept in step with attributes by addAttribute. write and print loop on this count, so an
   * attribute put into the vector directly would be left out of both.
   */
  short attributeCount;

  Vector<AttributeInfo> attributes;

  /* Constructor */
  public ClassMemberInfo() {
    attributes = new Vector<AttributeInfo>();
    attributeCount = 0;
  }

  public void setAccessFlags(short flags) {
    accessFlags = flags;
  }

  public void setNameIndex(short index) {
    nameIndex = index;
  }

  public void setDescriptorIndex(short index) {
    descriptorIndex = index;
  }

  public void addAttribute(AttributeInfo attrInfo) {
    attributes.add(attrInfo);
    attributeCount++;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ClassMemberInfo) {
      if (attributeCount != ((ClassMemberInfo) obj).attributeCount) {
        return false;
      }
      int size = attributes.size();
      for (int i = 0; i < size; i++) {
        AttributeInfo attr1, attr2;
        attr1 = attributes.elementAt(i);
        attr2 = ((ClassMemberInfo) obj).attributes.elementAt(i);
        if (!attr1.equals(attr2)) {
          return false;
        }

      }
      if (accessFlags != ((ClassMemberInfo) obj).accessFlags) {
        return false;
      } else if (descriptorIndex != ((ClassMemberInfo) obj).descriptorIndex) {
        return false;
      } else if (nameIndex != ((ClassMemberInfo) obj).nameIndex) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Emits 8 header bytes (flags, name index, descriptor index, attribute count), then the
   * attributes in the order they were added.
   */
  void write(ByteArrayOutputStream dataStream) {
    dataStream.write(Util.getShortBytes(accessFlags), 0, 2);
    dataStream.write(Util.getShortBytes(nameIndex), 0, 2);
    dataStream.write(Util.getShortBytes(descriptorIndex), 0, 2);
    dataStream.write(Util.getShortBytes(attributeCount), 0, 2);
    AttributeInfo attr;
    for (int i = 0; i < attributeCount; i++) {
      attr = attributes.elementAt(i);
      attr.write(dataStream);
    }
  }

  void print(int i, String title) {
    byte bytes[];

    // i is zero-based, so i = 0 prints "number: 1".
    System.out.println(title + " number: " + (++i));
    bytes = Util.getShortBytes(accessFlags);
    Util.printArray("\tAccess Flags: ", bytes, 2);
    bytes = Util.getShortBytes(nameIndex);
    Util.printArray("\tName index: ", bytes, 2);
    bytes = Util.getShortBytes(descriptorIndex);
    Util.printArray("\tDescriptor index: ", bytes, 2);
    bytes = Util.getShortBytes(attributeCount);
    Util.printArray("\tAttribute Count (" + attributeCount + "): ", bytes, 2);

    for (int j = 0; j < attributeCount; j++) {
      AttributeInfo info = attributes.elementAt(j);
      info.print("\t");
    }
  }
}
