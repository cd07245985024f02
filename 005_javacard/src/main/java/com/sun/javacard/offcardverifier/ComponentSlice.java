/*
 * SafePointer view that derives a size and an end position from its two leading shorts.
 */
package com.sun.javacard.offcardverifier;

final class ComponentSlice
    extends SafePointer {

    ComponentSlice(SafePointer sp) {
        super(sp);
    }

    final int getSize() {
        // The top bit of the short is masked off, so the size ranges from 0 to 32767.
        return readUnsignedShort(2) & 0x7fff;
    }

    final int getEnd() {
        ComponentSlice cs = this;
        return cs.readUnsignedShort(0) + getSize();
    }
}
