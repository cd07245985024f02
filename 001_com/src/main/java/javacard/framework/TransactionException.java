package javacard.framework;

/**
 * Signals a transaction begun while one is open, or committed or aborted when none is.
 */
public class TransactionException extends CardRuntimeException
{
   /** A transaction is already in progress. */
   public static final short IN_PROGRESS = 1;
   /** No transaction is in progress. */
   public static final short NO_TRANSACTION = 2;

   public TransactionException(short reason) {
      super(reason);
   }

   public static void throwIt(short reason) throws TransactionException {
      throw new TransactionException(reason);
   }
}
