package com.sun.javacard.offcardverifier.classfile;

import java.io.IOException;

/**
 * This class represents a integer constant.
 */

final class ConstantInteger extends ConstantEntry {

    // integral value.
    int value;

    /**
     * An integer constant holds only its 4-byte value and needs no cross-reference checks.
     */
    ConstantInteger(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        value = file.input.readInt();
    }

    // Check validity.
    // An integer constant refers to no other constant.

    final void check() {
    }

}
