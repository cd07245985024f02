package com.sun.javacard.impl;

/**
 * Shared constants of the card runtime's native side. SimAPDU implements it and needs none of
 * its own yet.
 */
public interface Constants {
}
