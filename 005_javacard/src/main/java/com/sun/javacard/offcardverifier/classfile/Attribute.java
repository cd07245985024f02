package com.sun.javacard.offcardverifier.classfile;

import java.io.IOException;

/**
 * This class represents a general attribute.  An attribute starts with a
 * field holding the index in the constant pool for the attribute's name.  The
 * name is followed by a 4-byte length field.
 */

class Attribute extends ComponentBase {

    // 2-byte index in the constant pool.
    // The constant must be of type CONSTANT_Utf8 and
    // hold the name of the attribute.
    int index;

    // 4-byte length.
    int length;

    Attribute(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    void parse() throws IOException {
        // The name index is checked before the length is read, so a bad name fails before any
        // payload is consumed.
        index = file.input.readUnsignedShort();
        file.checkUtf8Constant(index);
        // Subclasses read their payload after this length, and RawAttribute relies on it being set
        // before its own parse runs.
        length = file.input.readInt();
    }

}
