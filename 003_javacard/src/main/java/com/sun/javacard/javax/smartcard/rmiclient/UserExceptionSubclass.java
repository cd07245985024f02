/*
 * Pairs a UserException reason code with a text message, and getMessage returns that stored
 * message instead of the inherited one.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.UserException;

public class UserExceptionSubclass extends UserException
{
    private String message;
    
    public UserExceptionSubclass(String msg, short reason)
    {
	super(reason);
	message = msg;
    }

    public String getMessage()
    {
	return message;
    }
}
