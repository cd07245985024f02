/*
 * Declares an empty CardType subclass that adds no fields or methods of its own.
 */
package com.sun.javacard.ocfrmiclientimpl;

import opencard.core.service.CardType;

public class JavaCardType extends CardType
{
}
