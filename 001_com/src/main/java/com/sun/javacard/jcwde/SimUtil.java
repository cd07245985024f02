package com.sun.javacard.jcwde;

/**
 * General purpose utility methods.
 */
public class SimUtil
{

  /**
   * Method for simple byte array copy.
   *
   * Arrays src and dest may overlap with src = dest.
   *
   * @param src source byte array
   * @param srcOffset offset within source byte array to start copy from
   * @param dest destination byte array
   * @param destOffset offset within destination byte array to start copy into
   * @param length byte length to be copied
   * @return the destination offset plus the length copied.
   */
  public static final short arrayCopy(byte[] src, short srcOffset,
                                      byte[] dest, short destOffset,
                                      short length)
  {
    System.arraycopy(src,srcOffset,dest,destOffset,length);
    // The result wraps as a short; 32760 + 10 gives -32766.
    return (short) (destOffset + length);
  }

  /**
   * Method for simple byte array copy.
   *
   * Arrays src and dest may overlap with src = dest.
   *
   * @param src source byte array
   * @param srcOffset offset within source byte array to start copy from
   * @param dest destination byte array
   * @param destOffset offset within destination byte array to start copy into
   * @param length byte length to be copied
   * @return the destination offset plus the length copied.
   */
  public static final short arrayCopyNonAtomic(byte[] src, short srcOffset,
                                      byte[] dest, short destOffset,
                                      short length)
  {
    System.arraycopy(src,srcOffset,dest,destOffset,length);
    return (short) (destOffset + length);
  }
}
