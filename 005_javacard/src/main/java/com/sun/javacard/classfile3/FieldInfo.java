/*
 * Reads one field entry of a class file, and in link fills the inherited name and descriptor from
 * the pool. For static int, short, byte or boolean fields with a ConstantValue attribute, link
 * also stores the constant as the single element of the inherited argumentTypes array. parse must
 * come before link.
 */
package com.sun.javacard.classfile3;

import com.sun.javacard.classfile.attribute.Attribute;
import com.sun.javacard.classfile.attribute.ConstantValueAttribute;
import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.IntegerInfo;
import com.sun.javacard.pool.PoolEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public final class FieldInfo extends com.sun.javacard.classfile2.MethodInfo {
    private ConstantPool constantPool;
    private int nameIndex;
    private int descriptorIndex;
    private Attribute[] attributes;

    public FieldInfo(ConstantPool constantPool) {
        this.constantPool = constantPool;
    }

    public final void parse(DataInputStream dataInputStream) throws IOException {
        accessFlags = dataInputStream.readUnsignedShort();
        nameIndex = dataInputStream.readUnsignedShort();
        descriptorIndex = dataInputStream.readUnsignedShort();
        int attributeCount = dataInputStream.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int i = 0; i < attributeCount; ++i) {
            // This local is the attribute's name index, not the field's, which is kept in the
            // field nameIndex.
            final int nameIndex = dataInputStream.readUnsignedShort();
            (attributes[i] = Attribute.create(constantPool, nameIndex)).parse(dataInputStream);
        }
    }

    public final void link() {
        name = constantPool.getUtf8(nameIndex).getValue();
        descriptor = constantPool.getUtf8(descriptorIndex).getValue();
        // A non-static field stops here once its name and descriptor are set, so any ConstantValue
        // on it is ignored.
        if (!Modifier.isStatic(accessFlags)) {
            return;
        }
        // The first ConstantValue on a qualifying type ends link. For a field of another type,
        // such as J or a class descriptor, the loop runs on without effect.
        for (int i = 0; i < attributes.length; ++i) {
            if (attributes[i] instanceof ConstantValueAttribute) {
                final Attribute[] attributes = this.attributes;
                // The constant is taken only when the descriptor is the single character I, S, B or
                // Z. Other values leave argumentTypes unset.
                if (descriptor.length() == 1) {
                    switch (descriptor.charAt(0)) {
                        case 'I':
                        case 'S':
                        case 'B':
                        case 'Z': {
                            argumentTypes = new int[1];
                            final ConstantPool constantPool = this.constantPool;
                            final int valueIndex = ((ConstantValueAttribute) this.attributes[i]).getConstantValueIndex();
                            IntegerInfo integerInfo;
                            final PoolEntry entry;
                            // The pool entry must be an IntegerInfo; any other entry kind throws
                            // ClassFormatError. Example: static final short S = 7 has descriptor S
                            // and an integer entry 7, so argumentTypes becomes {7}.
                            if ((integerInfo = (((entry = constantPool.getEntry(valueIndex)) instanceof IntegerInfo) ? ((IntegerInfo) entry) : null)) == null) {
                                throw new ClassFormatError();
                            }
                            argumentTypes[0] = integerInfo.getValue();
                            return;
                        }
                    }
                }
            }
        }
    }
}
