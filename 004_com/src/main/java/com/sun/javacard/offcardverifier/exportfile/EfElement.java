package com.sun.javacard.offcardverifier.exportfile;

/**
 * Common base of every element read from an export file: it keeps the export file it belongs to,
 * whose stream and constant pool the element reads from.
 */
public abstract class EfElement {

    /** The export file this element belongs to. */
    public ExportFile ef;

    EfElement(ExportFile ef) {
        // Subclasses read the stream and the constant pool through ef.
        this.ef = ef;
    }
}
