package com.sun.javacard.jcwde;

import java.util.Vector;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;

/**
 * The Sim System Class.
 * Makes arrays for the firewall.
 * Also keeps the current transaction depth and other ulitities.
 * <p>
 */
public class SimSystem {


  private static byte transDepth ;

  private static byte MAX_NUM_APPLETS = 16;

  private static Vector clearOnResetTransientObjs = new Vector( 0, 5);
  private static Vector[] clearOnDeselectTransientObjs = new Vector[16];

  public static void init( ){
    for (byte i = 0; i < MAX_NUM_APPLETS; i++){
      clearOnDeselectTransientObjs[i] = new Vector( 0,5);
    }

  }
/**
  * Query whether the array is transient.
  * 
  * @param  array the object to query
  * @return Indicates the transient nature of the array, 
  *         or that it is not a transient array at all.
  * <ul><li> <code>JCSystem.NOT_A_TRANSIENT_OBJECT = 0;</code>
  * <li> <code>JCSystem.CLEAR_ON_RESET = 1;</code>
  * <li> <code>JCSystem.CLEAR_ON_DESELECT = 2;</code>
  * </ul>
  */
  public static byte isTransient(Object array) throws SystemException {

    if (array != null) {
      if (clearOnResetTransientObjs.contains(array)) {
        return JCSystem.CLEAR_ON_RESET;
      }
       for (byte i = 0; i < MAX_NUM_APPLETS; i++){
         if (clearOnDeselectTransientObjs[i].contains(array)) {
           return JCSystem.CLEAR_ON_DESELECT;
         }
       }
       return JCSystem.NOT_A_TRANSIENT_OBJECT;
    }
    return JCSystem.NOT_A_TRANSIENT_OBJECT;
  }

  private static void addTransientArray(Object array, byte eventType)
    throws SystemException {

    //Keep track of the current applet 
    byte channelId = SimPrivAccess.getCurrentlySelectedChannel();
    // The high nibble of the active context picks one of 16 clear-on-deselect lists, so arrays are
    // grouped by package, not by applet.
    byte arrayDTR = (byte)(0xF & (SimChannelManager.getActiveContext(channelId) >> 4));

    // An array already registered under either event type is refused, so no array is listed twice.
    if (isTransient(array) != JCSystem.NOT_A_TRANSIENT_OBJECT)
      SystemException.throwIt(SystemException.ILLEGAL_TRANSIENT);

    Vector vect = null;
    switch( eventType ) {

      case JCSystem.CLEAR_ON_RESET:
        vect = clearOnResetTransientObjs;
        break;
      case JCSystem.CLEAR_ON_DESELECT:
        vect = clearOnDeselectTransientObjs[ arrayDTR ];
        break;
      default:
        // throwIt always throws, so vect is never null when addElement runs.
        SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        break;
    }
    vect.addElement(array);
  }


  public static void clearTransientObjs( byte channelId, byte eventType ){
    byte dtrToClean = (byte)(0xF & (SimChannelManager.getActiveContext(channelId) >> 4));

    Vector vect = null;
    switch( eventType ) {

      case JCSystem.CLEAR_ON_RESET:
        // A reset also clears every clear-on-deselect list. All 16 lists are taken by index,
        // whatever the channels, and zeroed together with the clear-on-reset list.
        vect = new Vector( clearOnResetTransientObjs );
        for (byte i = 0; i < MAX_NUM_APPLETS; i++){
          vect.addAll( clearOnDeselectTransientObjs[i] );
        }
        break;
      case JCSystem.CLEAR_ON_DESELECT:
        vect = clearOnDeselectTransientObjs[ dtrToClean ];
        break;
      default:
        SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        break;
    }
    Object object;
    int index, index2;
    // Arrays are zeroed in place rather than removed, so references the applets hold stay valid
    // and stay registered.
    for (index = vect.size() - 1; index >= 0; index--) {
      object = (Object)vect.elementAt(index);

      
      // Linear if instanceof tree to check the type of the array.
      if (object instanceof boolean[]) {
        boolean[] array = (boolean[])object;
        // Linear Loop to clear each boolean array element.
        for (index2 = array.length - 1; index2 >= 0; index2--) {
          array[index2] = false;
        }
      } else if (object instanceof byte[]) {
        byte[] array = (byte[])object;
        // Linear Loop to clear each byte array element.
        for (index2 = array.length - 1; index2 >= 0; index2--) {
          array[index2] = (byte)0;
        }
      } else if (object instanceof short[]) {
        short[] array = (short[])object;
        // Linear Loop to clear each short array element.
        for (index2 = array.length - 1; index2 >= 0; index2--) {
          array[index2] = (short)0;
        }
      } else if (object instanceof Object[]) {
        Object[] array = (Object[])object;
        // Linear Loop to clear each Object array element.
        for (index2 = array.length - 1; index2 >= 0; index2--) {
          array[index2] = null;
        }
      } else {
        // Only boolean, byte, short and Object arrays can be registered, through the make methods,
        // so any other type means the lists are inconsistent.
        System.err.println(Globals._messages.getString("ClearTrans"));
        throw new SimulationException();
      }
    }
  }

  public static boolean[] makeTransientBooleanArray(short size, byte eventType)
    throws SystemException {

    boolean[] array = new boolean[size];
    addTransientArray(array, eventType);
    return array;
  }

  public static byte[] makeTransientByteArray(short size, byte eventType)
    throws SystemException {

    byte[] array = new byte[size];
    addTransientArray(array, eventType);
    return array;
  }

  public static short[] makeTransientShortArray(short size, byte eventType)
    throws SystemException {

    short[] array = new short[size];
    addTransientArray(array, eventType);
    return array;
  }

  public static Object[] makeTransientObjectArray(short size, byte eventType)
    throws SystemException {

    Object[] array = new Object[size];
    addTransientArray(array, eventType);
    return array;
  }

  public static void beginTransaction()
    throws TransactionException
  {
    // Transactions do not nest; depth is only ever 0 or 1. Nothing is logged or rolled back, so
    // abort changes no data.
    if (transDepth != 0) {
      TransactionException.throwIt(TransactionException.IN_PROGRESS);
    }


    transDepth = 1;
  }

  public static void abortTransaction()
    throws TransactionException
  {
    if (transDepth == 0) {
      TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
    }

    transDepth = 0;
  }

  public static void commitTransaction()
    throws TransactionException
  {
    if (transDepth == 0) {
      TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
    }

    transDepth = 0;
  }

  public static byte getTransactionDepth() {

    return transDepth;
  }

  public static short getUnusedCommitCapacity() {

    // Capacity is not limited, so both queries report the largest short.
    return Short.MAX_VALUE;
  }

  public static short getMaxCommitCapacity(){

    return Short.MAX_VALUE;
  }

  
}
