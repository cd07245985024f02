package javacard.framework;

/**
 * Signals an APDU method called out of order, a bad length, or a failed transfer.
 */
public class APDUException extends CardRuntimeException
{
   /** A method was called in the wrong state of the APDU. */
   public static final short ILLEGAL_USE = 1;
   /** The length given is more than was announced or than may be sent. */
   public static final short BAD_LENGTH = 3;
   /** The transport failed while receiving or sending. */
   public static final short IO_ERROR = 4;
   /** The client did not answer 61xx with a GET RESPONSE. */
   public static final short NO_T0_GETRESPONSE = 0xAA;

   public APDUException(short reason) {
      super(reason);
   }

   public static void throwIt(short reason) throws APDUException {
      throw new APDUException(reason);
   }
}
