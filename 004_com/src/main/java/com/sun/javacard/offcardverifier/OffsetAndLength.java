package com.sun.javacard.offcardverifier;

/** An offset-and-length pair.  These are inserted in a TreeSet for
    finding the extent of the next valid method. */
class OffsetAndLength implements Comparable<OffsetAndLength> {
  int offset;
  int length;

  OffsetAndLength(int offset, int length) {
    this.offset = offset; this.length = length;
  }

  /** Implementation of Comparable interface.  Pairs are ordered by
    * start offset only, so two pairs with the same offset compare
    * as equal.
    */
    @Override
    public int compareTo(OffsetAndLength si) {
      // Compares by offset only, so two entries with equal offsets but different lengths count as
      // duplicates.
      return offset < si.offset ?  -1 : offset > si.offset ? 1 : 0;
    }
}
