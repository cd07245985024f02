package javacard.framework;

/**
 * Signals a failed PIN operation; the reason says which.
 */
public class PINException extends CardRuntimeException
{
   public PINException(short reason) {
      super(reason);
   }
}
