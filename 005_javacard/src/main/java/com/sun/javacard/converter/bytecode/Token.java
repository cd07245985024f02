/*
 * Wraps an integer index set at construction and read through getIndex; other arguments are not
 * kept.
 */
package com.sun.javacard.converter.bytecode;

final class Token {
    private int index;
    public Token(String base, int index, boolean isConstant, 
                 boolean omitForPackage) {
        this.index = index;
    }
    final int getIndex() {
        return index;
    }
}
