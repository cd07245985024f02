/*
 * Wraps an application identifier of 5 to 16 bytes, copying the array both when storing it and
 * when handing it out, so outside code cannot change the stored bytes; equals compares every byte,
 * and ridEquals compares only the leading five.
 */
package com.sun.javacard.jcasm;

import java.util.Arrays;

public final class Aid {

  private byte[] aid;

  public Aid(byte[] aid) {
    if (aid == null) {
      throw new NullPointerException();
    }
    // The length limits hold for the object's whole life, because the stored array is never
    // replaced or exposed.
    if (aid.length < 5 || aid.length > 16) {
      throw new IllegalArgumentException();
    }
    this.aid = Arrays.copyOf(aid, aid.length);
  }

  public int getSize() {
    return aid.length;
  }

  public byte[] toByteArray() {
    return aid.clone();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof Aid)) {
      return false;
    }
    if (((Aid) obj).aid.length != aid.length) {
      return false;
    }
    Aid bid = (Aid) obj;
    for (int i = 0; i < aid.length; i++) {
      if (aid[i] != bid.aid[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares just the first five bytes, which every instance has by the constructor's length
   * check, so the loop never runs past either array.
   */
  public boolean ridEquals(Aid obj) {
    for (int i = 0; i < 5; i++) {
      if (obj.aid[i] != aid[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Adds each signed byte to a fixed seed, so equal arrays always give equal hashes.
   */
  public int hashCode() {
    int hash = 1120085;
    for (byte element : aid) {
      hash += element;
    }
    return hash;
  }

  public String toString() {
    return Msg.toHexString(aid);
  }
}
