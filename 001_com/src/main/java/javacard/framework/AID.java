package javacard.framework;

/**
 * An applet identifier (5 to 16 bytes), as registered by an applet and matched on SELECT.
 */
public class AID
{
   private final byte[] aid;

   public AID(byte[] bArray, short offset, byte length) {
      aid = new byte[length];
      Util.arrayCopyNonAtomic(bArray, offset, aid, (short)0, length);
   }

   /** True if the length bytes at offset in bArray are this AID. */
   public boolean equals(byte[] bArray, short offset, byte length) {
      return length == aid.length
         && Util.arrayCompare(bArray, offset, aid, (short)0, length) == 0;
   }
}
