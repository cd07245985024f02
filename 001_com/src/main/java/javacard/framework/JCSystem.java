package javacard.framework;

import com.sun.javacard.jcwde.SimSystem;

/**
 * Transient arrays and transactions for applets; the simulator's SimSystem does the work.
 */
public final class JCSystem
{
   /** isTransient's answer for a persistent object. */
   public static final byte NOT_A_TRANSIENT_OBJECT = 0;
   /** Cleared when the card is reset. */
   public static final byte CLEAR_ON_RESET = 1;
   /** Cleared when the applet is deselected (and on reset). */
   public static final byte CLEAR_ON_DESELECT = 2;

   private JCSystem() {
   }

   public static byte isTransient(Object theObj) {
      return SimSystem.isTransient(theObj);
   }

   public static boolean[] makeTransientBooleanArray(short length, byte event) throws SystemException {
      return SimSystem.makeTransientBooleanArray(length, event);
   }

   public static byte[] makeTransientByteArray(short length, byte event) throws SystemException {
      return SimSystem.makeTransientByteArray(length, event);
   }

   public static short[] makeTransientShortArray(short length, byte event) throws SystemException {
      return SimSystem.makeTransientShortArray(length, event);
   }

   public static Object[] makeTransientObjectArray(short length, byte event) throws SystemException {
      return SimSystem.makeTransientObjectArray(length, event);
   }

   public static void beginTransaction() throws TransactionException {
      SimSystem.beginTransaction();
   }

   public static void commitTransaction() throws TransactionException {
      SimSystem.commitTransaction();
   }

   public static void abortTransaction() throws TransactionException {
      SimSystem.abortTransaction();
   }

   public static byte getTransactionDepth() {
      return SimSystem.getTransactionDepth();
   }

   public static short getMaxCommitCapacity() {
      return SimSystem.getMaxCommitCapacity();
   }

   public static short getUnusedCommitCapacity() {
      return SimSystem.getUnusedCommitCapacity();
   }
}
