/*
 * Declares a checked exception with only a no-argument constructor, so it carries no message.
 */
package com.sun.javacard.converter;

public final
class ConverterException2 extends Exception {

    public
    ConverterException2() {
    }

}
