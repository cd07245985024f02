/*
 * Pairs the two values addExport stores per name; the first is read back as flags, the second as
 * index.
 */
package com.sun.javacard.jcasm;

final class ExportEntry {
    private int flags;
    private int index;

    ExportEntry(final int flags, final int index) {
        this.flags = flags;
        this.index = index;
    }

    final int getFlags() {
        return this.flags;
    }

    final int getIndex() {
        return this.index;
    }
}
