/*
 * Turns a class-file attribute into a parser object and fills it in three steps. First, create
 * looks up the attribute name in the constant pool and picks a subclass. Next, parse reads that
 * attribute's bytes from the stream. Last, resolve turns the pool indexes it stored into names.
 * The constant pool given at creation is kept for that later lookup.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Attribute {
    protected ConstantPool constantPool;

    /**
     * Package-private, so attributes are built only by code in this package, such as create.
     */
    Attribute(final ConstantPool constantPool) {
        this.constantPool = constantPool;
    }

    /**
     * The name match is exact and case-sensitive. Any name not listed falls through to
     * UnknownAttribute, whose parse skips the body by its length. Only the annotations and unknown
     * cases receive the name index.
     */
    public static final Attribute create(final ConstantPool constantPool, final int nameIndex) {
        final String attributeName;
        if ((attributeName = constantPool.getUtf8(nameIndex).getValue()).equals("ConstantValue")) {
            return new ConstantValueAttribute(constantPool);
        }
        if (attributeName.equals("SourceFile")) {
            return new SourceFileAttribute(constantPool);
        }
        if (attributeName.equals("Code")) {
            return new CodeAttribute(constantPool);
        }
        if (attributeName.equals("LineNumberTable")) {
            return new LineNumberTableAttribute(constantPool);
        }
        if (attributeName.equals("LocalVariableTable")) {
            return new LocalVariableTableAttribute(constantPool);
        }
        if (attributeName.equals("Exceptions")) {
            return new ExceptionsAttribute(constantPool);
        }
        if (attributeName.equals("RuntimeVisibleAnnotations")) {
            return new RuntimeVisibleAnnotationsAttribute(constantPool, nameIndex);
        }
        return new UnknownAttribute(constantPool, nameIndex);
    }

    /**
     * Does nothing by default, so subclasses that keep no pool indexes need not override it. It is
     * meant to run after parse.
     */
    public void resolve() {
    }

    /**
     * Reads the attribute body starting at its four-byte length; the caller has already read the
     * two-byte name index.
     */
    public abstract void parse(final DataInputStream dataInputStream) throws IOException;
}
