/*
 * Reads one import entry: minor version, major version, AID length, then AID bytes; next() skips 3
 * plus the AID length, so 8 bytes for a 5-byte AID.
 */
package com.sun.javacard.offcardverifier;

public class PackageInfo extends Safeptr implements AIDintf {
  PackageInfo(Safeptr psuper) {super(psuper);}
  public int minorVersion() {return u1(0);}
  public int majorVersion() {return u1(1);}
  @Override
  public int AID_length() {return u1(2);}
  @Override
  public Safeptr AID() {return offset(3);}
  int length() {return 3 + AID_length();}
  void next() {advance(length());}
}
