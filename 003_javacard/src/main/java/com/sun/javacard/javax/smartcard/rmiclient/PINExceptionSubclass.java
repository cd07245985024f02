/*
 * Pairs a PINException reason code with a text message, and getMessage returns that stored message
 * instead of the inherited one.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.PINException;

public class PINExceptionSubclass extends PINException
{
    private String message;
    
    public PINExceptionSubclass(String msg, short reason)
    {
	super(reason);
	message = msg;
    }

    public String getMessage()
    {
	return message;
    }
}
