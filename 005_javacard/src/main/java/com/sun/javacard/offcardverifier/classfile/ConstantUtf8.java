/*
 * Decodes a modified UTF-8 string from the export file into a Java String as soon as parse reads
 * it, so check has nothing left to do. Parse reads a 2-byte byte count and then the 1-, 2- or
 * 3-byte character sequences from file.input; it rejects a raw zero byte and any malformed lead or
 * continuation byte.
 */
package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.io.IOException;

/**
 * This class represents a UTF8 constant.
 */

final class ConstantUtf8 extends ConstantEntry {

    // decoded String value
    String value;

    ConstantUtf8(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        int length = file.input.readUnsignedShort();

        // decode bytes to UTF-16 characters
        char[] v = new char[length];
        // i counts bytes consumed against length and n counts chars produced; v has length slots
        // because each char takes at least one byte.
        int i = 0;
        int n = 0;
        while (i < length) {
            int b = file.input.readUnsignedByte();
            if ((b & 0x80) == 0) {
                if (b == 0)
                    // 0 is encoded on two bytes
                    throw new VerifierException("EfConstant_Utf8.1");
                v[n] = (char)b;
                i += 1;
            } else if ((b & 0xe0) == 0xc0) {
                int b2 = file.input.readUnsignedByte();
                if ((b2 & 0xc0) != 0x80)
                    throw new VerifierException("EfConstant_Utf8.2");
                // Two-byte form: bytes 0xC3 0xA9 give ((0x03 << 6) | 0x29) = 0xE9.
                v[n] = (char)(((b & 0x1f) << 6) | (b2 & 0x3f));
                i += 2;
            } else if ((b & 0xf0) == 0xe0) {
                int b2 = file.input.readUnsignedByte();
                int b3 = file.input.readUnsignedByte();
                if ((b2 & 0xc0) != 0x80 || (b3 & 0xc0) != 0x80)
                    throw new VerifierException("EfConstant_Utf8.2");
                v[n] = (char)(((b & 0xf) << 12) | ((b2 & 0x3f) << 6)
                    | (b3 & 0x3f));
                i += 3;
            } else
                throw new VerifierException("EfConstant_Utf8.2");
            n += 1;
        }
        // Only the first n slots hold decoded chars; multibyte input leaves the rest of v unused.
        value = new String(v, 0, n);
    }

    // Check validity.
    // The encoding is already checked while parsing.

    final void  check() {
    }

}
