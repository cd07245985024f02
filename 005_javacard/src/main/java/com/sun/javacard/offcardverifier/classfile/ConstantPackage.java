package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.io.IOException;

/**
 * This class represents a package constant.
 */

public final class ConstantPackage extends ConstantEntry {

    // Package flag bit; it is the only flag allowed.
    final static short FLAG_SRPT = 1;

    // Flags.
    public short flags;

    // Index of Utf8 constant with name of this package.
    // The name must be a valid internal format package name.
    int nameIndex;

    // Minor version.
    public short minorVersion;

    // Major version.
    public short majorVersion;

    // Length of AID.
    private short aidLength;

    // AID bytes.
    public byte[] aid;

    ConstantPackage(ExportFile exportFile) {
        super(exportFile);
    }

    // Read component.

    final void parse() throws IOException {
        // All single-byte fields are read unsigned, so flags, versions and aidLength stay in
        // 0..255.
        flags        = (short)file.input.readUnsignedByte();
        nameIndex    = file.input.readUnsignedShort();
        minorVersion = (short)file.input.readUnsignedByte();
        majorVersion = (short)file.input.readUnsignedByte();
        aidLength    = (short)file.input.readUnsignedByte();
        // The array is sized from the raw length byte; the 5..16 range is enforced only later in
        // check.
        aid          = new byte[aidLength];
        file.input.read(aid);
    }

    // Check validity.
    // All other constants are available for reference testing.

    final void  check() {
        file.checkUtf8Constant(nameIndex);
        // Safe to cast only because checkUtf8Constant succeeded on the line above.
        String packageName = ((ConstantUtf8)file.constantPool[nameIndex])
            .value;
        // The empty string is accepted here as the default package.
        if (!DescriptorUtil.isValidPackage(packageName))
            throw new VerifierException("EfConstant_Package.1",
                packageName);

        // Check that AID length is in allowed range.
        if (aidLength < 5 || aidLength > 16)
            throw new VerifierException("EfConstant_Package.2",
                aidLength);

        // Check that flags are valid.
        if ((flags & ~1) != 0)
            throw new VerifierException("EfConstant_Package.3",
                flags);
    }

}
