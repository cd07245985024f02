package javacard.framework.service;

import javacard.framework.CardRuntimeException;

/**
 * Signals a failure in an applet's service layer; the reason says which.
 */
public class ServiceException extends CardRuntimeException
{
   public ServiceException(short reason) {
      super(reason);
   }
}
