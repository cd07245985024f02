package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * An entry of the export file's constant pool. Entries are first all read, then all validated, so
 * that an entry may refer to one that comes later in the pool.
 */
abstract class EfConstantInfo extends EfElement {

    /**
     * read is called on every entry before validate is called on any, so validate may look up
     * entries that come later in the pool.
     */
    EfConstantInfo(ExportFile ef) {
        super(ef);
    }

    /** Reads the entry's contents (its tag has been read already). */
    abstract void read() throws IOException;

    /** Checks the entry against the rest of the constant pool. */
    abstract void validate();
}
