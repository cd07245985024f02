/*
 * Reads one method entry, and in link resolves its name, descriptor and every attribute, keeping
 * the Code and Exceptions attributes for later use. A second constructor builds an entry from a
 * name and descriptor alone, with fixed flags and slot and no pool. declaresExceptions tells
 * whether the throws clause names one of four broad exception types.
 */
package com.sun.javacard.classfile3;

import com.sun.javacard.classfile.attribute.Attribute;
import com.sun.javacard.classfile.attribute.CodeAttribute;
import com.sun.javacard.classfile.attribute.ExceptionsAttribute;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.classfile2.NameAndType;

import java.io.DataInputStream;
import java.io.IOException;

public final class MethodInfo extends NameAndType {
    private ConstantPool constantPool;
    private int nameIndex;
    private int descriptorIndex;
    private Attribute[] attributes;
    private CodeAttribute codeAttribute;
    private ExceptionsAttribute exceptionsAttribute;

    public final CodeAttribute getCodeAttribute() {
        return codeAttribute;
    }

    /**
     * Null when the method has no Code attribute or before link.
     */
    public final Instruction getInstructions() {
        if (codeAttribute == null) {
            return null;
        }
        return codeAttribute.getInstructions();
    }

    public MethodInfo(ConstantPool constantPool) {
        attributes = null;
        codeAttribute = null;
        exceptionsAttribute = null;
        this.constantPool = constantPool;
    }

    /**
     * Builds an entry with no constant pool or attributes. Its flags 1025 are the public and
     * abstract bits (0x0001 | 0x0400), so it carries no code. link must not be called on it, since
     * it has no pool or attribute array.
     */
    public MethodInfo(final NameAndType nameAndType) {
        attributes = null;
        codeAttribute = null;
        exceptionsAttribute = null;
        flags = 1025;
        name = nameAndType.getName();
        descriptor = nameAndType.getDescriptor();
        slot = 255;
    }

    public final void parse(DataInputStream dataInputStream) throws IOException {
        flags = dataInputStream.readUnsignedShort();
        nameIndex = dataInputStream.readUnsignedShort();
        descriptorIndex = dataInputStream.readUnsignedShort();
        int attributeCount = dataInputStream.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int i = 0; i < attributeCount; ++i) {
            final int nameIndex;
            attributes[i] = Attribute.create(constantPool, nameIndex = dataInputStream.readUnsignedShort());
            attributes[i].parse(dataInputStream);
        }
    }

    public final void link() {
        name = constantPool.getUtf8(nameIndex).getValue();
        descriptor = constantPool.getUtf8(descriptorIndex).getValue();
        // Every attribute is resolved, including ones not kept here. If a kind appears more than
        // once, the last Code or Exceptions attribute wins.
        for (int i = 0; i < attributes.length; ++i) {
            attributes[i].resolve();
            if (attributes[i] instanceof CodeAttribute) {
                codeAttribute = (CodeAttribute) attributes[i];
            }
            else {
                if (!(attributes[i] instanceof ExceptionsAttribute)) {
                    continue;
                }
                exceptionsAttribute = (ExceptionsAttribute) attributes[i];
            }
        }
    }

    /**
     * Returns false before link or when there is no Exceptions attribute.
     */
    public final boolean declaresExceptions() {
        if (exceptionsAttribute == null) {
            return false;
        }
        final String[] exceptionNames = exceptionsAttribute.getExceptionNames();
        for (int i = 0; i < exceptionNames.length; ++i) {
            // Only these four exact names count, so a subclass such as
            // java/io/FileNotFoundException alone gives false.
            if (exceptionNames[i].equals("java/lang/Throwable") || exceptionNames[i].equals("java/lang/Exception") || exceptionNames[i].equals("java/io/IOException") || exceptionNames[i].equals("java/rmi/RemoteException")) {
                return true;
            }
        }
        return false;
    }
}
