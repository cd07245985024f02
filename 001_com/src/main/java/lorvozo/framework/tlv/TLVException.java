package lorvozo.framework.tlv;

import javacard.framework.CardRuntimeException;

/*
 * The class TLVException reports that a TLV (tag, length, value) operation on the card failed; it carries a reason code.
 */
public class TLVException extends CardRuntimeException
{
   public TLVException(short reason) {
      super(reason);
   }
}
