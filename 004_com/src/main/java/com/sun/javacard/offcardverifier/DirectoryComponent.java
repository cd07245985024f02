/*
 * Checks the directory component of a CAP file against the other components held in Cap. verify
 * first sets componentCount from the CAP minor version, which fixes where the size table ends. The
 * accessors read fields placed after that table, so their offsets are only right once verify has
 * set componentCount. verify then compares each recorded size, the static field image and array
 * figures, the import and applet counts and, in the extended layout, the method block count with
 * what the other components hold. Finally it walks the custom component entries.
 */
package com.sun.javacard.offcardverifier;

import java.util.BitSet;

class DirectoryComponent extends Safeptr {

    /* the directory component as defined in the CAP format, JCVM specification */

    private short componentCount;

    DirectoryComponent(byte[] b) {
        super(b, "Directory");
    }

    /**
     * n is the 1-based slot from verify's table. In the extended layout sizes are mixed: slots 1
     * to 6, 8 and 10 are u2, and 7, 9, 11, 12 and 13 are s4, so slot 9 sits at 2*8 + 2*1 = 18 and
     * slot 13 at 32. The compact layout uses u2 for every slot except 13, which is s4.
     */
    int componentSize(int n) {
        if (Cap.extended) {
            int offset = 0;
            if (n < 13) {
                offset = 2 * (n - 1) + (n > 7 ? 2 * ((n - 6) / 2) : 0);
            } else {
                offset = 32;
            }
            return n <= 11 && (n <= 6 || ((n - 6) % 2 == 0)) ? u2(offset) : s4(offset);
        }
        return n == 13 ? s4(2 * (n - 1)) : u2(2 * (n - 1));
    }

    int componentSizesSize() {
        // Byte length of the size table: 13 slots take 26 + 10 = 36 bytes extended and 26 + 2 = 28
        // compact, matching the s4 widths above.
        return 2 * componentCount + (Cap.extended ? 10 : (Cap.capMinorVersion == 3 ? 2 : 0));
    }

    int imageSize() {
        return u2(componentSizesSize());
    }

    int arrayInitCount() {
        return u2(componentSizesSize() + 2);
    }

    int arrayInitSize() {
        return u2(componentSizesSize() + 4);
    }

    int importCount() {
        return u1(componentSizesSize() + 6);
    }

    int appletCount() {
        return u1(componentSizesSize() + 7);
    }

    int methodBlockCount() {
        return u1(componentSizesSize() + 8);
    }

    /**
     * The extended layout adds the method block count byte before this one, shifting it and the
     * custom entries by one byte.
     */
    int customCount() {
        return u1(componentSizesSize() + (Cap.extended ? 9 : 8));
    }

    CustomComponent customComps() {
        return new CustomComponent(offset(componentSizesSize() + (Cap.extended ? 10 : 9)));
    }

    void verify() {
        if (Verifier.verbose >= 2) Messages.println("DirectoryComponent.100");
        Safeptr[] comps = { null, Cap.headerComp, Cap.directoryComp, Cap.appletComp,
                            Cap.importComp, Cap.constantPoolComp, Cap.classComp,
                            Cap.methodComp, Cap.staticFieldComp, Cap.referenceLocationComp, Cap.exportComp,
                            Cap.descriptorComp, Cap.debugComp, Cap.staticResourcesComp };
        String[] names = { null, "Header", "Directory", "Applet", "Import", "ConstantPool", "Class", "Method",
                           "StaticField", "ReferenceLocation", "Export", "Descriptor", "Debug", "StaticResource", };

        // Minor versions below 2 list 11 components, version 2 lists 12, and 3 or above lists 13.
        componentCount = (Cap.capMinorVersion < 2 ? (short) 11 : (Cap.capMinorVersion < 3 ? (short) 12 : (short) 13));

        for (int i = 1; i <= componentCount; i++) {
            Safeptr c = comps[i];
            // A component absent from Cap must be recorded with size 0.
            int size = (c == null) ? 0 : c.size();
            // When Cap.largeDebugComp is set, a Debug component of 0xffff bytes or more is
            // recorded as 0xffff above minor version 2 and as 0 otherwise.
            if (names[i].equals("Debug") && size >= 0xffff && Cap.largeDebugComp) {
                size = (Cap.capMinorVersion > 2 ? 0xffff : 0);
            }
            if (size != componentSize(i))
                throw new VerifierError("DirectoryComponent.1", names[i], componentSize(i), size);
        }
        if (imageSize() != Cap.staticFieldComp.imageSize())
            throw new VerifierError("DirectoryComponent.2", Cap.staticFieldComp.imageSize(), imageSize());
        if (arrayInitCount() != Cap.staticFieldComp.arrayInitCount())
            throw new VerifierError("DirectoryComponent.3", Cap.staticFieldComp.arrayInitCount(), arrayInitCount());
        int iaSize = 0;
        InitializedArray ia = Cap.staticFieldComp.arrayInit();
        // The array init size is the sum of the element counts of all initialized arrays.
        for (int i = Cap.staticFieldComp.arrayInitCount(); i > 0; i--) {
            iaSize += ia.count();
            ia.next();
        }
        if (arrayInitSize() != iaSize) throw new VerifierError("DirectoryComponent.4", iaSize, arrayInitSize());

        if (importCount() != Cap.importComp.count())
            throw new VerifierError("DirectoryComponent.5", Cap.importComp.count(), importCount());

        int appcount = (Cap.appletComp == null) ? 0 : Cap.appletComp.count();
        if (appletCount() != appcount) throw new VerifierError("DirectoryComponent.6", appcount, appletCount());

        // The extended layout also caps the method block count at 127.
        if (Cap.extended
            && (methodBlockCount() > 127 || Cap.methodComp.methodBlockCount() != methodBlockCount()))
            throw new VerifierError("DirectoryComponent.15",
                                    Cap.methodComp.methodBlockCount(), methodBlockCount());

        /* Check custom components */

        // Could add check that custom components with tags of defined components have the correct length
        BitSet ccompTags = new BitSet(256);
        CustomComponent p = customComps();
        // Tags must lie in 0x80 to 0xff and appear once each, tracked in ccompTags.
        for (int i = customCount(); i > 0; i--) {
            // Verify the custom component tag
            int tag = p.componentTag();
            if (tag < 0x80 || tag > 0xff)
                throw new VerifierError("DirectoryComponent.8", tag);
            if (ccompTags.get(tag))
                throw new VerifierError("DirectoryComponent.9", tag);
            ccompTags.set(tag);
            // Verify the AID
            if (!AID.isValid(p)) throw
                new VerifierError("DirectoryComponent.12", p.AID_length(), tag);
            // Verify the size
            Safeptr cc = Cap.customComponent(tag);
            // Each listed tag must match a component known to Cap, with the same size.
            if (cc == null) throw new VerifierError("DirectoryComponent.10", tag);
            if (p.componentSize() != cc.size()) throw
                new VerifierError("DirectoryComponent.11",
                                  tag, cc.size(), p.componentSize());
            p.next();
        }
        // After the last entry no bytes may remain in the directory.
        if (!p.atComponentEnd())
            throw new VerifierError("DirectoryComponent.14");
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

} // class DirectoryComponent
