/*
 * Reads a SourceFile attribute, whose body must be exactly two bytes holding a pool index. On
 * resolve it looks up that UTF-8 entry to get the source file name, which ClassFile reads after
 * resolving.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

public final class SourceFileAttribute extends Attribute {
    private static ResourceBundle messages;
    private int sourceFileIndex;
    /**
     * Null until resolve runs.
     */
    private String sourceFileName;

    public final String getSourceFileName() {
        return sourceFileName;
    }

    SourceFileAttribute(final ConstantPool constantPool) {
        super(constantPool);
    }

    static {
        SourceFileAttribute.messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        final int length = dataInputStream.readInt();
        // Any other length throws ClassFormatError with the length appended to a bundled message.
        if (2 != length) {
            throw new ClassFormatError(SourceFileAttribute.messages.getString("SourceFileAttr.incorrect.length") + length);
        }
        sourceFileIndex = dataInputStream.readUnsignedShort();
    }

    @Override
    public final void resolve() {
        sourceFileName = constantPool.getUtf8(sourceFileIndex).getValue();
    }
}
