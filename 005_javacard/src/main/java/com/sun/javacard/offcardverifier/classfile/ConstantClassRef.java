package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.io.IOException;

/**
 * This class represents a class reference constant.
 */

final class ConstantClassRef extends ConstantEntry {

    // 2-byte index of a String in the constant pool.
    private int nameIndex;

    ConstantClassRef(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        nameIndex    = file.input.readUnsignedShort();
    }

    // Check validity.
    // All other constants are available for reference testing.

    final void  check() {
        // The name index must point to a Utf8 constant before getClassName can cast it.
        file.checkUtf8Constant(nameIndex);
        // The name must be in internal form with '/' separators, each part a non-keyword
        // identifier.
        if (!DescriptorUtil.isValidInternalName(getClassName())) {
            throw new VerifierException("EfConstant_ClassRef.1",
                getClassName());
        }
    }

    // Get the class name.

    final String getClassName() {
        // Valid only after check has confirmed a Utf8 entry at nameIndex; earlier calls may fail
        // with ClassCastException.
        return ((ConstantUtf8)file.constantPool[nameIndex]).value;
    }

}
