package lorvozo.external;

import javacard.framework.CardRuntimeException;

/*
 * The class ExternalException reports that access to an external subsystem (memory, communication) on the card failed; it carries a reason code.
 */
public class ExternalException extends CardRuntimeException
{
   public ExternalException(short reason) {
      super(reason);
   }
}
