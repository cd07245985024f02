package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfMethod;

/**
 * Some information about a method, whether external (from the export file) or
 * internal (the cap file)
 */
public class MethodTypeAndFlags {
    public TypeMethod mty; /* the type */
    public int flags;      /* see method descriptor flags in cap */
    /* An offset in the method component, or -1 for external methods */
    public int offset;
    /**
     * 255 means no token mapping was recorded.
     */
    public int publicVirtualMethodTokenMapping = 255;
    public int packageIndex = -1;

        public MethodTypeAndFlags(Safeptr ty, int fl, int ofs) {
            mty = TypeMethod.parseCap(ty);
            flags = fl;
            offset = ofs;
    }

    public MethodTypeAndFlags(EfMethod m) {
        // Export access flags are translated into CAP descriptor flag bits; export abstract 0x400
        // becomes 0x40 and a constructor gets 0x80.
        mty = TypeMethod.parseExport(m.sig());
            flags = 0;
        // see method descriptor flags in cap
        if ((m.accessFlag & 1) != 0)
            flags |= 1;  // public
        if ((m.accessFlag & 4) != 0)
            flags |= 4;  // protected
        if ((m.accessFlag & 8) != 0)
            flags |= 8;  //static
        if ((m.accessFlag & 16) != 0)
            flags |= 16; // final
        if ((m.accessFlag & 0x400) != 0)
            flags |= 0x40; // methodflag: abstract
        if (m.name().equals("<init>"))
            flags |= 0x80;
            offset = -1;
        }
}
