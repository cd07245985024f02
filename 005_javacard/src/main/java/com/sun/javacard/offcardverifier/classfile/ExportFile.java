/*
 * Reads a binary export file into a constant pool and a list of class descriptions, then lets
 * callers link and query them. `open` wraps the file in a buffered data stream and calls `read`.
 * `read` checks the header, reads and then checks the whole pool, and validates the package index.
 * It then reads each class with its superclasses, interfaces, fields (with attributes) and
 * methods, checking every pool index as soon as it is read. `linkClasses` verifies all classes
 * after loading, and `findClass` looks one up by its slash-separated name.
 */
package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

public final class ExportFile {

    /**
     * Set by `open` and consumed only while `read` runs; every parse step pulls bytes from this
     * one stream in file order.
     */
    DataInputStream input;
    public String fileName;
    ConstantEntry[] constantPool;
    /**
     * After a successful `read`, this points at a `ConstantPackage`, which is what makes the cast
     * in `getPackageConstant` hold.
     */
    private int packageIndex;
    int version;
    public ClassInfo[] classes;

    /**
     * Indices come from `readUnsignedShort`, so the upper bound is the real guard: with a 5-entry
     * pool, index 5 is rejected, as is index 0 if it holds a UTF-8 entry.
     */
    final void checkClassConstant(int index) {
        if (index < 0
                || index >= constantPool.length
                || !(constantPool[index] instanceof ConstantClassRef)) {
            throw new VerifierException("ExportFile.4", index);
        }
    }

    final void checkUtf8Constant(int index) {
        if (index < 0
                || index >= constantPool.length
                || !(constantPool[index] instanceof ConstantUtf8)) {
            throw new VerifierException("ExportFile.6", index);
        }
    }

    public final ConstantPackage getPackageConstant() {
        return (ConstantPackage) constantPool[packageIndex];
    }

    /**
     * Follows the package constant's `nameIndex` into the pool; the cast throws
     * `ClassCastException` if that slot is not a `ConstantUtf8`.
     */
    public final String getPackageName() {
        ConstantPackage packageConstant;
        return ((ConstantUtf8) constantPool[(packageConstant = getPackageConstant()).nameIndex]).value;
    }

    private void read() throws IOException {
        int magic;
        if ((magic = input.readInt()) != 0xfacade)
            throw new VerifierException("ExportFile.2");
        // Both version bytes are read before testing, so the error can report them together; only
        // major 2 with minor 1 or 2 is accepted, e.g. 2.3 fails.
        version = input.readUnsignedByte();
        int majorVersion;
        if ((majorVersion = input.readUnsignedByte()) != 2
            || version > 2
            || version <= 0) {
            throw new VerifierException("ExportFile.7", majorVersion, version);
        }
        int constantCount = input.readUnsignedShort();
        // A count of zero gives an empty pool, after which the package index check below always
        // fails.
        constantPool = new ConstantEntry[constantCount];
        for (int i = 0; i < constantCount; i++) {
            ConstantEntry constantEntry;
            int tag;
            // The tag byte picks the entry class; any tag other than 1, 3, 7 or 13 aborts the
            // whole read.
            switch (tag = input.readUnsignedByte()) {
                case 1: // '\001'
                    constantEntry = new ConstantUtf8(this);
                    break;

                case 3: // '\003'
                    constantEntry = new ConstantInteger(this);
                    break;

                case 7: // '\007'
                    constantEntry = new ConstantClassRef(this);
                    break;

                case 13: // '\r'
                    constantEntry = new ConstantPackage(this);
                    break;

                default:
                    throw new VerifierException("ExportFile.8", tag);

            }
            // Each entry reads its own bytes from the shared stream, so entries must be parsed
            // strictly in file order.
            constantEntry.parse();
            constantPool[i] = constantEntry;
        }
        // Checking is a separate pass after the pool is full, so an entry may refer to one that
        // appears later in the file.
        for (int j = 0; j < constantCount; j++)
            constantPool[j].check();

        packageIndex = input.readUnsignedShort();
        int packageIdx;
        if ((packageIdx = packageIndex) < 0
            || packageIdx >= constantPool.length
            || !(constantPool[packageIdx] instanceof ConstantPackage)) {
            throw new VerifierException("ExportFile.3", packageIdx);
        }
        // The class count is a single byte, so at most 255 classes are read.
        int classCount = input.readUnsignedByte();
        classes = new ClassInfo[classCount];
        for (int k = 0; k < classCount; k++) {
            ClassInfo theClass;
            (theClass = new ClassInfo(this)).index = (short) input.readUnsignedByte();
            theClass.accessFlags = input.readUnsignedShort();
            theClass.thisClassIndex = input.readUnsignedShort();
            // Validated before any field or method is built, because those constructors call
            // `getThisClassName`, which resolves through this index.
            checkClassConstant(theClass.thisClassIndex);
            int extendCount;
            // The superclass count is two bytes wide, while the interface count below is one byte.
            theClass.superclassIndices = new int[extendCount = input.readUnsignedShort()];
            for (int superNo = 0; superNo < extendCount; superNo++) {
                theClass.superclassIndices[superNo] = input.readUnsignedShort();
                checkClassConstant(theClass.superclassIndices[superNo]);
            }

            int interfaceCount;
            theClass.interfaceIndices = new int[interfaceCount = input.readUnsignedByte()];
            for (int interfaceNo = 0; interfaceNo < interfaceCount; interfaceNo++) {
                theClass.interfaceIndices[interfaceNo] = input.readUnsignedShort();
                checkClassConstant(theClass.interfaceIndices[interfaceNo]);
            }

            int fieldCount;
            theClass.fields = new FieldInfo[fieldCount = input.readUnsignedShort()];
            for (int fieldNo = 0; fieldNo < fieldCount; fieldNo++) {
                FieldInfo fld;
                (fld = new FieldInfo(this, theClass.getThisClassName())).offset = (short) input.readUnsignedByte();
                fld.accessFlags = input.readUnsignedShort();
                fld.nameIndex = input.readUnsignedShort();
                checkUtf8Constant(fld.nameIndex);
                fld.descriptorIndex = input.readUnsignedShort();
                checkUtf8Constant(fld.descriptorIndex);
                int attributeCount;
                fld.attributes = new Attribute[attributeCount = input.readUnsignedShort()];
                for (int attributeNo = 0; attributeNo < attributeCount; attributeNo++) {
                    Attribute attribute;
                    // The attribute name index and length are read before the name is checked,
                    // keeping the stream position right. A "ConstantValue" name gets its own
                    // parser; every other name is kept as a raw attribute.
                    int index = input.readUnsignedShort();
                    int length = input.readInt();
                    checkUtf8Constant(index);
                    String s = ((ConstantUtf8) constantPool[index]).value;
                    if (s.equals("ConstantValue")) attribute = new ConstantValueAttribute(this);
                    else                                   attribute = new RawAttribute(this);
                    attribute.index = index;
                    attribute.length = length;
                    attribute.parse();
                    fld.attributes[attributeNo] = attribute;
                }

                theClass.fields[fieldNo] = fld;
            }

            int methodCount;
            theClass.methods = new MethodInfo[methodCount = input.readUnsignedShort()];
            for (int methodNo = 0; methodNo < methodCount; methodNo++) {
                MethodInfo method;
                (method = new MethodInfo(this, theClass.getThisClassName())).index = (short) input.readUnsignedByte();
                method.accessFlags = input.readUnsignedShort();
                method.nameIndex = input.readUnsignedShort();
                checkUtf8Constant(method.nameIndex);
                method.descriptorIndex = input.readUnsignedShort();
                checkUtf8Constant(method.descriptorIndex);
                theClass.methods[methodNo] = method;
            }

            classes[k] = theClass;
        }

    }

    /**
     * One `touched` set and one `BitSet` are passed to every `verify` call, so state left by
     * earlier classes is visible to later ones. Any failure is rethrown with this file's name
     * added.
     */
    public final void linkClasses() {
        try {
            BitSet stack = new BitSet();
            HashSet touched = new HashSet();
            for (int i = 0; i < classes.length; i++)
                classes[i].verify(touched, stack);

        } catch (VerifierException _ex) {
            throw new VerifierException("ExportFile.52", fileName, _ex.getMessage());
        }
    }

    /**
     * `FileNotFoundException` must be caught before `IOException`, since it is a subclass.
     * Verifier errors raised while parsing are rewrapped with the file name and the original
     * message.
     */
    public static ExportFile open(File file) {
        try {
            java.io.InputStream inputStream = new FileInputStream(file);
            ExportFile exportFile;
            (exportFile = new ExportFile()).fileName = file.toString();
            exportFile.input = new DataInputStream(new BufferedInputStream(inputStream));
            exportFile.read();
            inputStream.close();
            return exportFile;
        } catch (FileNotFoundException _ex) {
            throw new VerifierException("ExportFile.50", file.toString());
        } catch (IOException _ex) {
            throw new VerifierException("ExportFile.51", file.toString());
        } catch (VerifierException _ex) {
            throw new VerifierException("ExportFile.52", file.toString(), _ex.getMessage());
        }
    }

    /**
     * Linear scan comparing each class's resolved name; returns the first match, or null when none
     * matches or there are no classes.
     */
    public final ClassInfo findClass(String classNameWithSlashes) {
        for (int i = 0; i < classes.length; i++) {
            ClassInfo theClass;
            if (classNameWithSlashes.equals((theClass = classes[i]).getThisClassName()))
                return theClass;
        }

        return null;
    }
}
