package javacard.framework;

/*
 * The class Util contains utility methods for byte array manipulation.
 * 
 */
public class Util
{
   /*
    * Constructor does nothing.
    */

   Util() {
   }

   /**
    * Compare two byte arrays.
    * @param src1[] source byte array 1
    * @param srcOff1 source offset in array 1
    * @param src2[] source byte array 2
    * @param srcOff2 source offset in array 2
    * @param length byte length
    * @return -1 if the first differing byte of array 1 is less than that of array 2,
    * 0 if they are equal and 1 if it is greater
    * @exception ArrayIndexOutOfBoundsException is thrown if the comparison 
    * causes access of an out-of-bounds array element.
    * @exception NullPointerException is thrown if the array parameter is null.
    *         
    */
   public static final byte arrayCompare(byte src1[], short srcOff1, byte src2[], short srcOff2, short length)
      throws ArrayIndexOutOfBoundsException, NullPointerException{
      // A negative length is reported as out of bounds rather than treated as an empty range.
      if (length < (short)0) throw new ArrayIndexOutOfBoundsException();
      // With length 0 no element is read, so the result is 0 even for null arrays.
      if (length != 0) {
         // touch the last byte of both ranges first so null arrays and bad ranges fail before comparing
         byte b1 = src1[srcOff1 + length - 1];  // throws NPE
         byte b2 = src2[srcOff2 + length - 1];
      }
      // Bytes are signed, so the comparison is signed: 0x80 (-128) sorts below 0x7F (127).
      for (short i = 0; i < length; i++) {
         // The first differing byte decides the result. Equal prefixes return 0 only when the
         // whole length matches.
         if (src1[srcOff1 + i] != src2[srcOff2 + i]) {
            if (src1[srcOff1 + i] < src2[srcOff2 + i]) {
               return (byte)-1;
            } else {
               return (byte)1;
            }
         }
      }
      return (byte)0;
   }

   /**
    * Copy bytes from source byte array to destination byte array.
    * @param src[] source byte array
    * @param srcOff source offset
    * @param dest[] destination byte array
    * @param destOff destination offset
    * @param length byte length to be copied
    * @return destination offset + length
    * @exception ArrayIndexOutOfBoundsException is thrown if the copy 
    * causes access of an out-of-bounds array element.
    * @exception TransactionException is thrown if the copy fails within a transaction.
    * @exception NullPointerException is thrown if any array parameter is null.
    * 
    */  
   public static final short arrayCopy(byte src[],
                         short srcOff,
                         byte dest[],
                         short destOff,
                         short length)
      throws ArrayIndexOutOfBoundsException, NullPointerException, TransactionException{
      // Copying is done by the simulator helper, which decides what atomicity the copy has inside
      // a transaction.
      return com.sun.javacard.jcwde.SimUtil.arrayCopy(src, srcOff, dest, destOff, length);
   }

   /**
    * Copy bytes from source byte array to destination byte array, non-atomically.
    * @param src[] source byte array
    * @param srcOff source offset
    * @param dest[] destination byte array
    * @param destOff destination offset
    * @param length byte length to be copied
    * @return destination offset + length
    * @exception ArrayIndexOutOfBoundsException is thrown if the copy 
    * causes access of an out-of-bounds array element.
    * @exception NullPointerException is thrown if any array parameter is null.
    *         
    */
   public static final short arrayCopyNonAtomic(byte src[],
                                                 short srcOff,
                                                 byte dest[],
                                                 short destOff,
                                                 short length)
      throws ArrayIndexOutOfBoundsException, NullPointerException{
      return com.sun.javacard.jcwde.SimUtil.arrayCopyNonAtomic(src, srcOff, dest, destOff, length);
   }

   /**
    * Fill the size bytes of the byte array named buffer, starting at bOff, with bValue.
    * @param buffer the byte array to be filled,
    * @param bOff the offset within buffer of the first byte to be written,
    * @param bLen the number of bytes to be written,
    * @param bValue the value to fill the buffer with. 
    * @return The array offset plus length. 
    * @exception ArrayIndexOutOfBoundsException is thrown if the 
    * method causes access of an out-of-bounds array element.
    *         
    */
   public static final short arrayFillNonAtomic(byte buffer[], short bOff, short bLen, byte bValue)
      throws ArrayIndexOutOfBoundsException, NullPointerException{
      // Reading buffer[bOff] first makes a null buffer or an out-of-range bOff fail even when bLen
      // is 0. The index then checked is bOff itself, not bOff + bLen - 1, so a range that runs off
      // the end fails only after the bytes before the end are written.
      byte tmp = buffer[bOff]; // check buffer non-null, bOff in range
      if (bLen < (short)0) throw new ArrayIndexOutOfBoundsException();
      // The post-decrement tests the old count, so the loop runs exactly bLen times. For example,
      // bLen 3 writes offsets bOff, bOff+1 and bOff+2 and returns bOff+3.
      while (bLen-- > 0) {
         buffer[bOff++] = bValue;
      }
      return bOff;
   }

   /**
    * Interpret the two bytes of byte array bArray, starting at bOff, as a short.
    * @param bArray the byte array containing 2 bytes to read,
    * @param bOff the offset within bArray of the first of 2 bytes to read,
    * @return a short value interpreted from 2 bytes,
    * @exception ArrayIndexOutOfBoundsException is thrown if the 
    * method causes access of an out-of-bounds array element.
    *         
    */
   public static final short getShort(byte bArray[], short bOff){
      byte b1 = bArray[bOff];  // check for NPE, AIOOBE
      byte b2 = bArray[bOff + 1];
      // b1 is sign-extended before the shift, and b2 is masked to its unsigned value so a negative
      // low byte does not subtract from the high part. For example, bytes 0x12, 0xF0 give 0x12F0,
      // not 0x11F0.
      return (short)(((short)(b1) << (short)8) + ((short)(b2) & 0x00FF));
   }

   /**
    * Combine two bytes into a short.
    * @param byte1 the high byte
    * @param byte2 the low byte
    * @return the short value made of byte1 and byte2
    */
   public static final short makeShort(byte byte1, byte byte2){
      // This is the same big-endian packing as getShort, with the high byte first.
      return (short)(((short)byte1 << (short)8) + ((short)byte2 & 0x00FF));
   }
   
   /**
    * Support for placing 2 bytes into bArray in encoded short int form.
    * @param bArray the byte array to write the 2 bytes into,
    * @param bOff the offset within bArray of the first of 2 bytes to write,
    * @param value the short value to encode
    * @return the next unused offset in the array bArray.
    * @exception ArrayIndexOutOfBoundsException is thrown if the 
    * method causes access of an out-of-bounds array element.
    * @exception TransactionException is thrown if the write fails within a transaction.
    *         
    */
   public static final short setShort(byte bArray[], short bOff, short value)
      throws TransactionException{
      // The value is written big-endian, with the high byte at bOff, which matches the order
      // getShort reads.
      bArray[bOff] = (byte)(value >> 8);
      bArray[bOff + 1] = (byte)(value);
      // The returned offset is the next free offset, so calls can be chained to write consecutive
      // fields.
      return (short)(bOff + (short)2);
   }
}
