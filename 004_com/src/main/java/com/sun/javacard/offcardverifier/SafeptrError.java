package com.sun.javacard.offcardverifier;

import java.util.Vector;

/**
 * This class captures the errors and exceptions.
 */
public class SafeptrError extends VerifierError {
	
        /** The safeptr. */
	private Safeptr _safeptr = null;

	/** keys. */
	Vector<String> keys = new Vector<String>();

	/**
	 * Returns a copy of the message keys.
	 *
	 * @return the keys
	 */

	public Vector<String> getKeys() {
		// A copy is returned so callers cannot change the chain of keys.
		if (keys != null) {
			Vector<String> ret = new Vector<String>();
			ret.addAll(keys);
			return ret;
		}
		return null;
	}
        /*
         * return the safe pointer.
         */
        
	public Safeptr getSafeptr() { return _safeptr ; 	}

	/**
	 * Constructor for SafeptrError.
	 *
	 * @param key message key.
	 * @param safeptr Safeptr.
	 */
	public SafeptrError(String key, Safeptr safeptr) {
		super(key);
		_safeptr = safeptr;
		keys.addElement(key);
	}

	public SafeptrError(String key, int arg1, Object arg2,
			SafeptrError safeptrError) {
		super(key, arg1, arg2);
		_safeptr = safeptrError.getSafeptr();
		keys.addElement(key);
		Vector<String> v = safeptrError.getKeys();
		// The new key comes first, then the keys of the wrapped error, so the list reads from
		// outer to inner.
		keys.addAll(v);
	}

	public SafeptrError(String key, Object arg1, Object arg2, String arg3,
			SafeptrError safeptrError) {
		super(key, arg1, arg2, arg3);
		_safeptr = safeptrError.getSafeptr();
		keys.addElement(key);
		Vector<String> v = safeptrError.getKeys();
		keys.addAll(v);
	}

}
