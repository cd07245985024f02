package javacard.framework;

/**
 * Signals a request the card runtime refuses, such as a transient array for an unknown event.
 */
public class SystemException extends CardRuntimeException
{
   /** A parameter has a value the call does not accept. */
   public static final short ILLEGAL_VALUE = 1;
   /** The object is already transient. */
   public static final short ILLEGAL_TRANSIENT = 3;

   public SystemException(short reason) {
      super(reason);
   }

   public static void throwIt(short reason) throws SystemException {
      throw new SystemException(reason);
   }
}
