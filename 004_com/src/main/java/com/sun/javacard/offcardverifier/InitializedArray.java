/*
 * Reads one array initializer entry: a type byte, a two-byte count and value bytes; next() steps
 * over the whole entry.
 */
package com.sun.javacard.offcardverifier;

public class InitializedArray extends Safeptr {
  // Implementation of verification-time structure InitializedArray.

  InitializedArray(Safeptr psuper) {super(psuper);}
  
  public int type() {return u1(0);}
  public int count() {return u2(1);}
  public Safeptr values() {return offset(3);}
  
  public int length() {
    // The count is added as a byte count after the 3-byte header, so a count of 4 gives 7.
    return 3 + count();
  }
  
  public void next() {
    int len = length();
    advance(len);
  }
}
