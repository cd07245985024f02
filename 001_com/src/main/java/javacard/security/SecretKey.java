package javacard.security;

/*
 * The interface SecretKey is the base of the card's secret keys.
 */
public interface SecretKey extends Key
{
}
