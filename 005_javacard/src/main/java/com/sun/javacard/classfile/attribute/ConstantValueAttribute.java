/*
 * Reads a ConstantValue attribute, whose body must be exactly two bytes holding one constant-pool
 * index. Any other declared length throws ClassFormatError with the length appended to a bundled
 * message. The index is not resolved here; FieldInfo reads it through getConstantValueIndex.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

public final class ConstantValueAttribute extends Attribute {
    private static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    private int constantValueIndex;

    public final int getConstantValueIndex() {
        return constantValueIndex;
    }

    public ConstantValueAttribute(final ConstantPool constantPool) {
        super(constantPool);
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        final int length = dataInputStream.readInt();
        if (2 != length) {
            throw new ClassFormatError(ConstantValueAttribute.messages.getString("ConstantValueAttr.incorrect.length") + length);
        }
        constantValueIndex = dataInputStream.readUnsignedShort();
    }
}
