package lorvozo.biometry;

import javacard.framework.CardRuntimeException;

/*
 * The class BioException reports that a biometric operation on the card failed; it carries a reason code.
 */
public class BioException extends CardRuntimeException
{
   public BioException(short reason) {
      super(reason);
   }
}
