/*
 * Gives field records read through a SafePointer their own type.
 */
package com.sun.javacard.offcardverifier;

final class FieldInfo extends SafePointer {

    FieldInfo(SafePointer pointer) {
        super(pointer);
    }
}
