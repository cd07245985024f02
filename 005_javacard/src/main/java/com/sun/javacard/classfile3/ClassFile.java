/*
 * Parses one class file into a constant pool, interface indexes, fields, methods and attributes,
 * then links it. link resolves the pool, fills the inherited name, signature and ownerName fields,
 * and links each field and method. parse must run before link, since link reads every array parse
 * builds. link also rejects classes that use assertions or are enums, reporting through Log and
 * throwing ConverterException2.
 */
package com.sun.javacard.classfile3;

import com.sun.javacard.classfile.attribute.Attribute;
import com.sun.javacard.classfile.attribute.SourceFileAttribute;
import com.sun.javacard.pool.ClassInfo;
import com.sun.javacard.pool.ConstantPool;
import com.sun.javacard.pool.PoolEntry;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.converter.ConverterException2;
import com.sun.javacard.converter.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

public final class ClassFile extends CardUtils {
    private int majorVersion;
    private int minorVersion;
    private int thisClassIndex;
    private int superClassIndex;
    private ConstantPool constantPool;
    private int[] interfaceIndexes;
    private FieldInfo[] fields;
    private MethodInfo[] methods;
    private Attribute[] attributes;
    private String[] interfaceNames;

    public final int getMajorVersion() {
        return majorVersion;
    }

    public final int getMinorVersion() {
        return minorVersion;
    }

    public final String[] getInterfaceNames() {
        return interfaceNames;
    }

    public final FieldInfo[] getFields() {
        return fields;
    }

    public final MethodInfo[] getMethods() {
        return methods;
    }

    public final Attribute[] getAttributes() {
        return attributes;
    }

    public final void link() throws ConverterException2 {
        // The pool is resolved before any getClassInfo call below.
        constantPool.resolveAll();
        name = constantPool.getClassInfo(thisClassIndex).getName();
        ClassFile x = this;
        // Any class entry naming java/lang/AssertionError, as an assert statement produces, stops
        // conversion with error subset.64 and the dotted class name.
        for (int i = 0; i < x.constantPool.getEntries().length; i++) {
            PoolEntry entry;
            if ((entry = x.constantPool.getEntry(i)) instanceof ClassInfo && "java/lang/AssertionError".equals(((ClassInfo) entry).getName())) {
                Log.reportError("subset.64", new Object[]{x.name.replace('/', '.')});
                throw new ConverterException2();
            }
        }
        // 0x4000 is the enum access flag
        if ((x.accessFlags & 0x4000) != 0) {
            String className;
            int lastIndexOf;
            // For a nested enum the report names the outer class, so p.Outer$Color reports
            // p.Outer. A '$' at position 0 is kept.
            if ((lastIndexOf = (className = x.name.replace('/', '.')).lastIndexOf('$')) > 0) {
                className = className.substring(0, lastIndexOf);
            }
            Log.reportError("subset.65", new Object[]{className});
            throw new ConverterException2();
        }
        // Per the class-file format, index 0 means no superclass, which holds only for
        // java/lang/Object; signature is then null.
        if (superClassIndex != 0) {
            signature = constantPool.getClassInfo(superClassIndex).getName();
        }
        else {
            signature = null;
        }
        interfaceNames = new String[interfaceIndexes.length];
        for (int i = 0; i < interfaceNames.length; i++) {
            interfaceNames[i] = constantPool.getClassInfo(interfaceIndexes[i]).getName();
        }
        // If several SourceFile attributes appear, the last one sets ownerName.
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].resolve();
            if (attributes[i] instanceof SourceFileAttribute) {
                ownerName = ((SourceFileAttribute) attributes[i]).getSourceFileName();
            }
        }
        // Fields and methods link after the class attributes; each resolves its own name and
        // descriptor from the shared pool.
        for (int i = 0; i < fields.length; i++) {
            fields[i].link();
        }
        for (int i = 0; i < methods.length; i++) {
            methods[i].link();
        }
    }

    public final void parse(DataInputStream dataInputStream) throws IOException {
        // The four-byte magic number is read and discarded.
        dataInputStream.readInt();
        minorVersion = dataInputStream.readUnsignedShort();
        majorVersion = dataInputStream.readUnsignedShort();
        int poolCount = dataInputStream.readUnsignedShort();
        // Every member shares this one pool, so it is read before any field, method or attribute
        // is created.
        constantPool = new ConstantPool(poolCount);
        constantPool.read(dataInputStream);
        // accessFlags is inherited; link tests its enum bit.
        accessFlags = dataInputStream.readUnsignedShort();
        thisClassIndex = dataInputStream.readUnsignedShort();
        superClassIndex = dataInputStream.readUnsignedShort();
        int interfaceCount = dataInputStream.readUnsignedShort();
        interfaceIndexes = new int[interfaceCount];
        for (int i = 0; i < interfaceIndexes.length; i++) {
            interfaceIndexes[i] = dataInputStream.readUnsignedShort();
        }
        int fieldCount = dataInputStream.readUnsignedShort();
        fields = new FieldInfo[fieldCount];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new FieldInfo(constantPool);
            fields[i].parse(dataInputStream);
        }
        int methodCount = dataInputStream.readUnsignedShort();
        methods = new MethodInfo[methodCount];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new MethodInfo(constantPool);
            methods[i].parse(dataInputStream);
        }
        int attributeCount = dataInputStream.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int i = 0; i < attributes.length; i++) {
            int nameIndex;
            attributes[i] = Attribute.create(constantPool, nameIndex = dataInputStream.readUnsignedShort());
            attributes[i].parse(dataInputStream);
        }
    }

    /**
     * Matches descriptor and name together and returns the first hit or null. Names are set only
     * by link, so this needs link first.
     */
    public final FieldInfo findField(final String descriptor, final String name) {
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getDescriptor().equals(descriptor) && fields[i].getName().equals(name)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Note the argument order is name then descriptor, the reverse of findField.
     */
    public final MethodInfo findMethod(final String name, final String descriptor) {
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getDescriptor().equals(descriptor)) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Grows methods by one on each call by copying the array; the added entry is not linked here.
     */
    public final void addMethod(final MethodInfo methodInfo) {
        final MethodInfo[] methods = new MethodInfo[this.methods.length + 1];
        System.arraycopy(this.methods, 0, methods, 0, this.methods.length);
        methods[this.methods.length] = methodInfo;
        this.methods = methods;
    }
}
