package javacard.framework;

/**
 * Carries an ISO 7816 status word as its reason; the dispatcher sends that reason to the client.
 */
public class ISOException extends CardRuntimeException
{
   public ISOException(short sw) {
      super(sw);
   }

   public static void throwIt(short sw) throws ISOException {
      throw new ISOException(sw);
   }
}
