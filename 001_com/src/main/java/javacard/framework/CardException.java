package javacard.framework;

/**
 * The root of the card's checked exceptions; it carries a reason code.
 */
public class CardException extends Exception
{
   private short reason;

   public CardException(short reason) {
      this.reason = reason;
   }

   public short getReason() {
      return reason;
   }
}
