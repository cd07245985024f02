/*
 * Views an entry whose length is its fourth byte and whose component data begins at offset 4.
 */
package com.sun.javacard.offcardverifier;

final class PayloadEntry extends SafePointer implements ComponentProvider {

    PayloadEntry(SafePointer base) {
        super(base);
    }

    public final int getLength() {
        return readUnsignedByte(3);
    }

    public final SafePointer getComponent() {
        return slice(4);
    }

}
