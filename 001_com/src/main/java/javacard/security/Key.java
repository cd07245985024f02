package javacard.security;

/*
 * The interface Key is the base of all card keys: it tells the key's type and size in bits and whether
 * its value is set, and clears it.
 */
public interface Key
{
   void clearKey();

   boolean isInitialized();

   byte getType();

   short getSize();
}
