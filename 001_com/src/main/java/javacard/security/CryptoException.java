package javacard.security;

import javacard.framework.CardRuntimeException;

/*
 * The class CryptoException reports a cryptographic failure on the card; it carries a reason code.
 */
public class CryptoException extends CardRuntimeException
{
   public static final short ILLEGAL_VALUE = 1;
   public static final short UNINITIALIZED_KEY = 2;
   public static final short ILLEGAL_USE = 5;

   public CryptoException(short reason) {
      super(reason);
   }
}
