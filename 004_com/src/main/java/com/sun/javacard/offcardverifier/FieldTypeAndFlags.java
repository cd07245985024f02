package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfField;

/**
 * The type and access flags of a field, whether internal (a field descriptor of the CAP file) or
 * external (an export file field). Flags are encoded as in the CAP file's field descriptors.
 */
public class FieldTypeAndFlags {
    public Type fty;
    public int flags;

    /**
     * fl is kept as given; only the export file form masks its flags.
     */
    public FieldTypeAndFlags(int typeOfs, int fl) {
        fty = Type.parseField(typeOfs);
        flags = fl;
    }

    public FieldTypeAndFlags(EfField f) {
        // The type comes from an export file signature, so it is parsed with parseExport, not
        // parseField.
        fty = Type.parseExport(f.sig());
        // Export file public, protected, static and final have the same bits in the CAP file.
        flags = f.accessFlag & (1 | 4 | 8 | 16);
    }
}
