/*
 * Simulates Java Card system services in plain Java: transaction state is kept as a single depth
 * flag, and transient arrays are recorded in one of two vectors by clear event. The makeTransient
 * methods allocate an ordinary array and then register it, so clearing walks the registered list
 * and resets every element to its type's default. Clearing on reset also clears the deselect list
 * first. Commit and abort only reset the depth; no writes are journaled or rolled back.
 */
package com.sun.javacard.jcwde;

import java.util.Vector;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;

/**
 * This class contains the Native methods used by the JC Framework classes
 * whenever unsecure access is required.
 */

public class SimSystem {    
    /**
     * Only ever 0 or 1, because beginTransaction rejects a second begin and commit or abort set it
     * back to 0.
     */
    private static byte transDepth;
    /**
     * Start with zero capacity and grow by 5; arrays use identity equality, so contains finds only
     * the very same array object.
     */
    private static Vector clearOnResetTransientObjs  = new Vector(0, 5);
    private static Vector clearOnDeselectTransientObjs  = new Vector(0,5);

    public static void abortTransaction() throws TransactionException  {
    	if (transDepth == 0)
    		TransactionException.throwIt(TransactionException.NO_TRANSACTION); 

    	transDepth = 0;
    }


	/** Adds transient array.
	 * @param Object array
	 * @param byte clear event 
	 * @throws SystemException if given array is already transient
	 */
	private static void addTransientArray(Object array, byte index) throws SystemException {
    	// An array already in either vector is rejected, so each array is registered at most once
    	// and in only one list.
    	if(isTransient(array) != JCSystem.NOT_A_TRANSIENT_OBJECT)
    		SystemException.throwIt(SystemException.ILLEGAL_TRANSIENT);
    	Vector vector = null;
    	switch (index) {
    	case JCSystem.CLEAR_ON_RESET :
    		vector = clearOnResetTransientObjs ;
    		break;
    	case JCSystem.CLEAR_ON_DESELECT :
    		vector = clearOnDeselectTransientObjs ;
    		break;
    	// SystemException.throwIt always throws, so vector is non-null when addElement runs.
    	default :
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}
        vector.addElement(array);
	}


    public static void beginTransaction() throws TransactionException{
    	if (transDepth != 0)
    		TransactionException.throwIt(TransactionException.IN_PROGRESS); 

    	transDepth = 1;
    }

    public static void clearTransientObjs(byte var){
    	Vector vector = null;
    	switch (var) {
    	case JCSystem.CLEAR_ON_RESET :
    		// Recursive call clears the deselect-list arrays before the reset-list arrays, since a
    		// reset also implies deselection.
    		clearTransientObjs(JCSystem.CLEAR_ON_DESELECT);
    		vector = clearOnResetTransientObjs;
    		break;
    	case JCSystem.CLEAR_ON_DESELECT :
    		vector = clearOnDeselectTransientObjs;
    		break;
    	default :
    		SystemException.throwIt(SystemException.ILLEGAL_VALUE);
    	}

    	// Each registered array is zeroed in place; for example, a registered short[3] holding
    	// {4,5,6} becomes {0,0,0}.
    	for (int i=(vector.size() - 1);i>=0;i--) {
    		Object arrayRef = vector.elementAt(i);
    		if (arrayRef instanceof boolean[]) {
    			boolean[] boolArray = (boolean[])arrayRef;
    			for (int j = boolArray.length - 1 ;j >= 0;j--) {
    				boolArray[j] = false;
    			}
    		} else if (arrayRef instanceof byte[]) {
    			byte[] byteArray =  (byte[])arrayRef;
    			for (int j = byteArray.length - 1;j >= 0;j--){
    				byteArray[j] = 0 ;
    			}
    		} else if (arrayRef instanceof short[]) {
    			short[] shortArray =  (short[])arrayRef;
    			for (int j = shortArray.length - 1;j >= 0;j--){
    				shortArray[j] = 0 ;
    			}
    		} else if (arrayRef instanceof Object[]) {
    			Object[] objArray =  (Object[])arrayRef;
    			for (int j = objArray.length - 1;j >= 0;j--){
    				objArray[j] = null ;
    			}
    		}else {
    			// Any other element type stops the loop with SimulationException, leaving the
    			// arrays not yet visited uncleared.
    			System.err.println(Globals._messages.getString("ClearTrans")); //$NON-NLS-1$
    			throw new SimulationException();
    		}
    	}
    }

    public static void commitTransaction() throws TransactionException{
    	if (transDepth == 0)
    		TransactionException.throwIt(TransactionException.NO_TRANSACTION);

    	transDepth = 0;
    }


    public static short getMaxCommitCapacity() {
    	// Fixed at the largest short because nothing is journaled, so commit capacity is never
    	// used up.
    	return 32767 ; //CURRENTLY NO REAL TRANSACTIONS
    }

    public static byte getTransactionDepth(){
    	return transDepth;
    }

    public static short getUnusedCommitCapacity() {
    	return 32767 ; //CURRENTLY NO ROLL BACK
    }

    /**
     * The reset list is checked first; a null argument reports NOT_A_TRANSIENT_OBJECT.
     */
    public static byte isTransient(Object array) throws SystemException {
    	if (array != null) {
    		if (clearOnResetTransientObjs .contains(array)){
    			return JCSystem.CLEAR_ON_RESET ;
    		}
    		if (clearOnDeselectTransientObjs .contains(array)){
    			return JCSystem.CLEAR_ON_DESELECT ;
    		}
    	}
    	return JCSystem.NOT_A_TRANSIENT_OBJECT ;
    }

    public static boolean[] makeTransientBooleanArray(short length, byte event)  throws SystemException {
    	// A negative length throws NegativeArraySizeException here; an invalid event throws after
    	// allocation, so that array is never registered.
    	boolean[] boolArray = new boolean[length]; 
    	addTransientArray(boolArray, event);
    	return boolArray;
    }


    public static byte[] makeTransientByteArray(short length, byte event) throws SystemException {
    	byte[] byteArray = new byte[length]; 
    	addTransientArray(byteArray, event);
    	return byteArray;
    }


    public static Object[] makeTransientObjectArray(short length, byte event) throws SystemException {
    	Object[] objArray = new Object[length]; 
    	addTransientArray(objArray, event);
    	return objArray;
    }


    public static short[] makeTransientShortArray(short length, byte event) throws SystemException {
    	short[] shortArray = new short[length]; 
    	addTransientArray(shortArray, event);
    	return shortArray;
    }




}
