package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/**
 * This class represents a CONSTANT_Utf8 entry as present in an export file.
 * Note that while primary used for class/interface names, this is not the only
 * use. The constant pool refers to those entries via a 2 byte index.
 */
class EfConstant_Utf8 extends EfConstantInfo {

    /** The string contained in this entry. */
    String contents;

    /**
     * Construct an element that belongs to the given export file.
     * 
     * @param ef
     *            Export file to which this element belongs.
     */
    EfConstant_Utf8(ExportFile ef) {
        super(ef);
    }

    /**
     * Read from .exp-file.
     * 
     * @throws IOException
     *             if export file can't be read completely.
     */
    void read() throws IOException {
        int numbytes = ef.in.readUnsignedShort();
        // The byte count is an upper bound on the number of chars, because every char takes at
        // least one byte. Only the first pos entries are used.
        char[] data = new char[numbytes];
        int pos = 0;
        int bytesRead = 0;
        while (bytesRead < numbytes) {
            int b1 = ef.in.readUnsignedByte();
            // Only the 1-, 2- and 3-byte forms are accepted. A lead byte of the form 1111xxxx or
            // 10xxxxxx is rejected.
            if ((b1 & 0x80) == 0x00) {
                // 0xxxxxxx
                if (b1 == 0) {
                    // a zero byte is not allowed
                    throw new VerifierError("EfConstant_Utf8.1");
                }
                data[pos] = (char) b1;
                bytesRead += 1;
            } else {
                if ((b1 & 0xe0) == 0xc0) {
                    // 110xxxxx
                    int b2 = ef.in.readUnsignedByte();
                    if ((b2 & 0xc0) != 0x80) {
                        throw new VerifierError("EfConstant_Utf8.2");
                    }
                    // The decoded value is the low 5 bits of the first byte followed by the low 6
                    // bits of the second: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                    data[pos] = (char) (((b1 & 0x1f) << 6) | (b2 & 0x3f));
                    bytesRead += 2;
                } else if ((b1 & 0xf0) == 0xe0) {
                    // 1110xxxx
                    int b2 = ef.in.readUnsignedByte();
                    int b3 = ef.in.readUnsignedByte();
                    if ((b2 & 0xc0) != 0x80 || (b3 & 0xc0) != 0x80) {
                        throw new VerifierError("EfConstant_Utf8.2");
                    }
                    // The decoded value is 4+6+6 bits: 0xE2 0x82 0xAC gives
                    // (0x2<<12)|(0x02<<6)|0x2C = 0x20AC.
                    data[pos] = (char) (((b1 & 0x0f) << 12) | ((b2 & 0x3f) << 6)
                            | (b3 & 0x3f));
                    bytesRead += 3;
                } else {
                    throw new VerifierError("EfConstant_Utf8.2");
                }
            }
            pos += 1;
        }

        // Overlong encodings are not rejected here, so 0xC0 0x80 still decodes to char 0.
        contents = new String(data, 0, pos);
    }

    /**
     * Verification is handled at higher level than the simple UTF-8 constants, 
     * thus nothing is checked here.
     * 
     * @see EfConstant_ClassRef#validate()
     */
    void validate() {
    //nothing to check
    }
}
