/*
 * Encodes one initial-value entry for static field data. An entry is either a raw big-endian value
 * of a given width or a typed array initializer with a three-byte header. getSize always equals
 * the length of toBytes, since toBytes allocates from it, so sums of getSize match the bytes
 * written.
 */
package com.sun.javacard.jcasm.cap;

final class ArrayInit {

  private int size;
  private int value;
  private String typeName;
  private int[] values;
  private boolean isRaw;

  ArrayInit(int size, int value) {
    this.size = size;
    this.value = value;
    this.isRaw = true;
  }

  /**
   * Element width comes from the descriptor: byte and boolean arrays use 1, short arrays 2 and int
   * arrays 4. Any other name leaves it at 0, which gives just the header with type byte 0 and
   * length 0.
   */
  ArrayInit(String typeName, int[] values) {
    this.typeName = typeName;
    this.values = values;
    if (typeName.equals("[B")) {
      size = 1;
    } else if (typeName.equals("[Z")) {
      size = 1;
    } else if (typeName.equals("[S")) {
      size = 2;
    } else if (typeName.equals("[I")) {
      size = 4;
    }
  }

  final int getSize() {
    if (isRaw) { return size; }
    // Three header bytes plus the elements, so a short array of three values takes 3 + 2 * 3 = 9.
    return 3 + size * values.length;
  }

  final byte[] toBytes() {
    byte[] result = new byte[getSize()];
    if (isRaw) {
      writeValue(result, 0, size, value);
    } else {
      // type code, then 2-byte data length, then the elements
      if (typeName.equals("[B")) {
        result[0] = 3;
      } else if (typeName.equals("[Z")) {
        result[0] = 2;
      } else if (typeName.equals("[S")) {
        result[0] = 4;
      } else if (typeName.equals("[I")) {
        result[0] = 5;
      }
      // The length field counts data bytes, not elements, so it is 6 for three shorts.
      writeValue(result, 1, 2, values.length * size);
      int offset = 3;
      for (int i = 0; i < values.length; i++) {
        writeValue(result, offset, size, values[i]);
        offset += size;
      }
    }
    return result;
  }

  /**
   * Writes big-endian; a size other than 1, 2 or 4 writes nothing.
   */
  private static void writeValue(byte[] out, int offset, int size, int value) {
    switch (size) {
    case 1:
      out[offset] = (byte) value;
      break;
    case 2:
      out[offset++] = (byte) (value >> 8);
      out[offset] = (byte) value;
      break;
    case 4:
      out[offset++] = (byte) (value >>> 24);
      out[offset++] = (byte) (value >> 16);
      out[offset++] = (byte) (value >> 8);
      out[offset] = (byte) value;
    }
  }

  @Override
  public final String toString() {
    return com.sun.javacard.jcasm.Formatter.toHexString(toBytes());
  }
}
