package javacard.security;

import javacard.framework.CardRuntimeException;

/*
 * The class CryptoException reports a cryptographic failure on the card; it carries a reason code.
 */
public class CryptoException extends CardRuntimeException
{
   public CryptoException(short reason) {
      super(reason);
   }
}
