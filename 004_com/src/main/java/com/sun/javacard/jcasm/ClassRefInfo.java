/*
 * Builds a class reference constant and fills in its two reference bytes when serialized.
 */
package com.sun.javacard.jcasm;

public class ClassRefInfo extends Info {

  public ClassRefInfo(PackageIdentifier packageId, String name) {
    super(1, packageId, name, null);
  }

  public ClassRefInfo(PackageIdentifier packageId, int classToken) {
    super(1, packageId, classToken, null);
  }

  public byte[] toByteArray(JCPackage p) {
    byte[] array = super.toByteArray(p);
    // An internal class gets its relocated address big-endian; an external one gets its package
    // token with the high bit set, then the class token. Package token 2 and class token 5 give
    // 0x82 0x05.
    if (isPackageInternal()) {
      int addr = resolvedTo.getRelocAddr();
      array[1] = (byte) ((addr >> 8) & 0xff);
      array[2] = (byte) (addr & 0xff);
    } else {
      array[1] = (byte) p.getPackageToken(packageIdentifier);
      array[1] |= 0x80;
      array[2] = (byte) classToken;
    }
    return array;
  }
}
