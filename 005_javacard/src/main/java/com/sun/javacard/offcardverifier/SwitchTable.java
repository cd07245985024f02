/*
 * computeSize skips a 4-byte header plus two bytes per entry; for example, low 2 and hi 3 skip 14
 * bytes.
 */
package com.sun.javacard.offcardverifier;

final class SwitchTable extends SafePointer {

    SwitchTable(SafePointer pointer) {
        super(pointer);
    }

    final void computeSize() {
        int low = readUnsignedByte(2);
        int hi = readUnsignedByte(3);
        skip(4 + (2 * (low + hi)));
    }
}
