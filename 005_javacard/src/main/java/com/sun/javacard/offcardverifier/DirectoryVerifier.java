/*
 * Cross-checks the directory component against the other components held in CapFile. verify()
 * compares each recorded component size with the actual byte length, then compares fields at the
 * end of the size list with values read from the staticField, imports and applet components.
 * Finally it walks a list of extra component records and matches each one to a component by tag.
 * The layout depends on componentCount, which verify() adjusts from the minor version before any
 * getter reads it.
 */
package com.sun.javacard.offcardverifier;

import java.util.BitSet;

final class DirectoryVerifier
    extends SafePointer {

    /**
     * Number of size shorts at the start of the directory. It decides where every later field
     * sits; for example, 12 places the first field after them at offset 24.
     */
    private short componentCount = 12;

    DirectoryVerifier(byte[] bytes_) {
        super(bytes_, "Directory");
    }

    private int failOutOfBounds(int idx)
        throws  VerifierException {

        // Indexes are 1-based, so index 1 reads offset 0 and index 3 reads offset 4.
        return readUnsignedShort((idx - 1) << 1);
    }

    private int getHeaderOffset()
        throws  VerifierException {

        return readUnsignedShort(componentCount << 1);
    }

    private int getDirectoryOffset()
        throws  VerifierException {

        return readUnsignedShort((componentCount << 1) + 2);
    }

    private int getAppletOffset()
        throws  VerifierException {

        return readUnsignedShort((componentCount << 1) + 4);
    }

    private int getDebugLength()
        throws  VerifierException {

        return readUnsignedByte((componentCount << 1) + 6);
    }

    private int getDebugFlag()
        throws  VerifierException {

        return readUnsignedByte((componentCount << 1) + 7);
    }

    final void verify() {
        if (Verifier.verboseLevel >= 2) {
            Logger.verbose("DirectoryComponent.100");
        }

        // Slot 0 is null padding so that the indexes line up with the 1-based size entries.
        SafePointer[] comps = new SafePointer[] {
                                  null,
                                  CapFile.header,
                                  CapFile.directory,
                                  CapFile.applet,
                                  CapFile.imports,
                                  CapFile.constantPool,
                                  CapFile.classComponent,
                                  CapFile.method,
                                  CapFile.staticField,
                                  CapFile.referenceLocation,
                                  CapFile.export,
                                  CapFile.descriptor,
                                  CapFile.debug
                              };


        String[] names = new String[] {
                             null,
                             "Header",
                             "Directory",
                             "Applet",
                             "Import",
                             "ConstantPool",
                             "Class",
                             "Method",
                             "StaticField",
                             "ReferenceLocation",
                             "Export",
                             "Descriptor",
                             "Debug"
                         };

        // Must happen before the loop and the getters, because they all compute offsets from
        // componentCount. With 11, the Debug slot at index 12 is never checked.
        if (CapFile.minorVersion < 2) {
            componentCount = 11;
        }

        for (int i = 1; i <= componentCount; i++) {
            SafePointer sp;

            // A missing component counts as length 0, so its recorded size must also be 0.
            int actual = ((sp = comps[i]) == null) ? 0 : sp.bytes.length;

            if (actual != failOutOfBounds(i)) {
                throw new VerifierException("DirectoryComponent.1",
                                            names[i],
                                            failOutOfBounds(i),
                                            actual);
            }
        }

        if (getHeaderOffset() != CapFile.staticField.readUnsignedShort(0)) {
            throw new VerifierException("DirectoryComponent.2",
                                        CapFile.staticField.readUnsignedShort(0),
                                        getHeaderOffset());
        }

        if (getDirectoryOffset() != CapFile.staticField.readUnsignedShort(4)) {
            throw new VerifierException("DirectoryComponent.3",
                                        CapFile.staticField.readUnsignedShort(4),
                                        getDirectoryOffset());
        }

        int actualAppletSize = 0;

        StaticFieldEntry sfe = CapFile.staticField.readTable();

        // Sums the short at 1 of each staticField table entry, for as many entries as the
        // staticField short at 4 gives. The total must equal the short read by getAppletOffset.
        for (int i = CapFile.staticField.readUnsignedShort(4); i > 0; i--) {
            actualAppletSize += sfe.readUnsignedShort(1);
            sfe.advance();
        }
        if (getAppletOffset() != actualAppletSize) {
            throw new VerifierException("DirectoryComponent.4",
                                        actualAppletSize,
                                        getAppletOffset());
        }

        if (getDebugLength() != CapFile.imports.readUnsignedByte(0)) {
            throw new VerifierException("DirectoryComponent.5",
                                        CapFile.imports.readUnsignedByte(0),
                                        getDebugLength());
        }
 
        // With no applet component, the byte at componentCount*2+7 must be 0.
        int actualDebugFlag = (CapFile.applet == null) ? 0
                            : CapFile.applet.readUnsignedByte(0);

        if (getDebugFlag() != actualDebugFlag) {
            throw new VerifierException("DirectoryComponent.6",
                                        actualDebugFlag,
                                        getDebugFlag());
        }

        BitSet activated = new BitSet(256);

        // The record list starts one byte after its count byte at componentCount*2+8. Each record
        // is a tag byte, a size short, a length byte, and that many more bytes.
        ReferenceCursor lr = new ReferenceCursor(slice((componentCount << 1) + 9));

        int nActive = readUnsignedByte((componentCount << 1) + 8);

        for (int i = nActive; i > 0; i--) {
            int big = lr.readUnsignedByte(0);

            // Tags must lie in 128 to 255, and each tag may appear only once.
            if ((big < 128) || (big > 255)) {
                throw new VerifierException("DirectoryComponent.8", big);
            }

            if (activated.get(big)) {
                throw new VerifierException("DirectoryComponent.9", big);
            }

            activated.set(big);

            if (!CodeChecker.checkReference(lr)) {
                throw new VerifierException("DirectoryComponent.12",
                                            lr.readUnsignedByte(3),
                                            big);
            }

            SafePointer spRec;

            if ((spRec = CapFile.getComponent(big)) == null) {
                throw new VerifierException("DirectoryComponent.10", big);
            }

            // The recorded size must equal the byte length of the component registered under that
            // tag.
            if (lr.readUnsignedShort(1) != spRec.bytes.length) {
                throw new VerifierException("DirectoryComponent.11",
                                            big,
                                            spRec.bytes.length,
                                            lr.readUnsignedShort(1));
            }

            // Moves past the four fixed bytes plus the variable part whose length is in byte 3.
            lr.skip(4 + lr.readUnsignedByte(3));
        }

        // Bytes left after the last record cause the check to fail.
        if (!lr.atEnd()) {
            throw new VerifierException("DirectoryComponent.14");
        }
    }
}
