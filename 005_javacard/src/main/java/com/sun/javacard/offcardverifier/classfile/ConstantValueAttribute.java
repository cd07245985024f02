package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.io.IOException;

/**
 * This class represents a ConstantValue attribute attached to an
 * integer constant field.
 */

public final class ConstantValueAttribute extends Attribute {

    // index in the constant pool for an integer constant
    int constantIndex;

    ConstantValueAttribute(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        // A ConstantValue payload is exactly one 2-byte pool index, so any other length is
        // rejected before reading it.
        if (length != 2)
            throw new VerifierException("EfAttributeConstantValue.1", length);
        // readUnsignedShort yields 0 to 65535, so only the upper bound and the entry type can
        // actually fail.
        constantIndex = file.input.readUnsignedShort();
        // the index must refer to an integer constant in the pool
        if (constantIndex < 0 || constantIndex >= file.constantPool.length
            || !(file.constantPool[constantIndex] instanceof ConstantInteger))
            throw new VerifierException("ExportFile.5", constantIndex);
    }

}
