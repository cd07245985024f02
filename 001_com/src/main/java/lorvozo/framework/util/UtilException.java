package lorvozo.framework.util;

import javacard.framework.CardRuntimeException;

/*
 * The class UtilException reports that a utility operation on the card failed; it carries a reason code.
 */
public class UtilException extends CardRuntimeException
{
   public UtilException(short reason) {
      super(reason);
   }
}
