package javacard.framework;

/*
 * The class CardRuntimeException is the root of the card's runtime exceptions; it carries a reason code.
 */
public class CardRuntimeException extends RuntimeException
{
   private short reason;

   public CardRuntimeException(short reason) {
      this.reason = reason;
   }

   public short getReason() {
      return reason;
   }
}
