/*
 * Reads one entry laid out as a 9-byte header, then 2-byte interface indices (count at byte 4),
 * 7-byte field records (count at short 5) and 12-byte method records (count at short 7). Accessors
 * compute each offset from those counts.
 */
package com.sun.javacard.offcardverifier;

public final class MemberEntry extends SafePointer {
  MemberEntry(SafePointer sp) {
    super(sp);
  }

  public final int getCount() {
    return readUnsignedByte(0);
  }
 
  final int failOutOfBounds(int index) {
    return readUnsignedShort(9 + (index << 1));
  }

  final FieldInfo getField(int index) {
    return new FieldInfo(slice(9 + (
      readUnsignedByte(4) << 1) + index * 7));
  }

  final MethodInfo getMethod(int index) {
    // With 2 interfaces and 3 fields, methods start at 9 + 4 + 21 = 34.
    return new MethodInfo(slice(9 + (
      readUnsignedByte(4) << 1) +
      readUnsignedShort(5) * 7 + index * 12));
  }

  final void skipToEnd() {
    skip(9 + (readUnsignedByte(4) << 1) +
         readUnsignedShort(5) * 7 +
         readUnsignedShort(7) * 12);
  }

  final FieldInfo findField(int token, boolean isStatic) {
    for (int i = 0; i < readUnsignedShort(5); i++) {
      FieldInfo field = getField(i);
      // Flag 8 in byte 1 marks a static field; a field must match both the token and the static
      // flag.
      boolean fieldIsStatic =
          (field.readUnsignedByte(1) & 8) != 0;
      if (field.readUnsignedByte(0) == token &&
          fieldIsStatic == isStatic)
        return field;
    }
    return null;
  }

  final FieldInfo findStaticField(int fieldRef) {
    for (int i = 0; i < readUnsignedShort(5); i++) {
      FieldInfo field = getField(i);
      if ((field.readUnsignedByte(1) & 8) != 0 &&
          field.readUnsignedShort(3) == fieldRef) 
        return field;
    }
    return null;
  }
}
