package javacard.security;

/*
 * The interface PublicKey is the base of the card's public keys.
 */
public interface PublicKey extends Key
{
}
