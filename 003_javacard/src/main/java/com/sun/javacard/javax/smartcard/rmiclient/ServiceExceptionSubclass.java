/*
 * Carries a ServiceException reason code together with a text message, which getMessage returns in
 * place of the inherited message.
 */
package com.sun.javacard.javax.smartcard.rmiclient;

import javacard.framework.service.ServiceException;

public class ServiceExceptionSubclass extends ServiceException
{
    private String message;
    
    public ServiceExceptionSubclass(String msg, short reason)
    {
	super(reason);
	message = msg;
    }

    public String getMessage()
    {
	return message;
    }
}
