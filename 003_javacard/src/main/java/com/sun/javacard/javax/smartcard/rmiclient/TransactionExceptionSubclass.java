/*
 * Carries a TransactionException reason code together with a text message, which getMessage
 * returns in place of the inherited message.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.TransactionException;

public class TransactionExceptionSubclass extends TransactionException
{
    private String message;
    
    public TransactionExceptionSubclass(String msg, short reason)
    {
	super(reason);
	message = msg;
    }

    public String getMessage()
    {
	return message;
    }
}
