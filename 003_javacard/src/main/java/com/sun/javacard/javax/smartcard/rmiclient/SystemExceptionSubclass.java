/*
 * Pairs a SystemException reason code with a text message, and getMessage returns that stored
 * message instead of the inherited one.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.SystemException;

public class SystemExceptionSubclass extends SystemException
{
    private String message;
    
    public SystemExceptionSubclass(String msg, short reason)
    {
	super(reason);
	message = msg;
    }

    public String getMessage()
    {
	return message;
    }
}
