package javacard.security;

/*
 * The interface PrivateKey is the base of the card's private keys.
 */
public interface PrivateKey extends Key
{
}
