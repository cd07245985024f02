/*
 * Holds debug-component names with the declaring class and offsets in use; failOutOfBounds accepts
 * ids below the count in the first two bytes only.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.classfile.ClassInfo;

final class ConstantPool extends SafePointer {

    String names[];
    ClassInfo declaringClass;
    int startOffset;
    int endOffset;
    int lineCount;

    ConstantPool(byte buf[]) {
        super(buf, "Debug");
    }

    final String failOutOfBounds(int id) {
        if (id >= readUnsignedShort(0))
            throw new VerifierException("DebugComponent.2");
        return names[id];
    }

}
