package com.sun.javacard.offcardverifier.exportfile;

/**
 * Access flags of fields and methods in an export file.
 */
class Consts {
    /**
     * Same values as the ExportFile flags; change them there.
     */
    static final int ACC_PUBLIC = ExportFile.ACC_PUBLIC;
    static final int ACC_PROTECTED = ExportFile.ACC_PROTECTED;
    static final int ACC_STATIC = ExportFile.ACC_STATIC;
    static final int ACC_FINAL = ExportFile.ACC_FINAL;
    static final int ACC_ABSTRACT = ExportFile.ACC_ABSTRACT;
}
