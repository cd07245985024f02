package com.sun.javacard.offcardverifier.classfile;

import java.io.IOException;

/**
 * This class represents a 1-byte tag-prefixed, variable-length, entry in the
 * constant pool.
 */

abstract class ConstantEntry extends ComponentBase {

    /**
     * Subclasses are parsed in one pass and checked only after the whole pool is loaded.
     */
    ConstantEntry(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    abstract void parse() throws IOException;

    // Check component.
    // All other constants are available for reference testing.

    abstract void check();

}
