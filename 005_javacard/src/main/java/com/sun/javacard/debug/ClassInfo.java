/*
 * Builds the debug record for one class from a converter class model, turning every name into an
 * index in the container's shared string pool while constructing. It also builds the field and
 * method records, then reports the record's byte length and writes it. stackTraceText must equal
 * exactly the bytes write emits, because DebugComponent sums it into its data size and checks that
 * total against the written stream.
 */
package com.sun.javacard.debug;

import com.sun.javacard.classfile2.CardUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ClassInfo extends CardUtils {
    private int packageIndex;
    private int initializerIndex;
    private int superClassIndex;
    private int[] interfaceIndices;
    private int thisClassIndex;
    private FieldInfo[] fields;
    private MethodInfo[] methods;

    public ClassInfo(final com.sun.javacard.cap.ClassInfo source,
                     final DebugComponent container) {
        super(source);

        //Initialize package index.
        packageIndex = container.addString(name);

        // Initialize superClassIndex
        if (signature == null) {
            // A missing signature still gets a pool entry, the literal string "null", so
            // superClassIndex always refers to an existing entry.
            superClassIndex = container.addString("null");
        } else {
            superClassIndex = container.addString(signature);
        }

        // Initialize thisClassIndex
        if (ownerName != null) {
            thisClassIndex = container.addString(ownerName);
        } else {
            // Should not happen
            throw new RuntimeException();
        }

        // Both bits are ORed into the inherited accessFlags, so bits set by the superclass
        // constructor are kept. For example, a shareable class with the super flag gains 0x0820.
        if (source.isShareable()) {
            accessFlags |= 0x0800;
        }

        if (source.hasSuperFlag()) {
            accessFlags |= 0x0020;
        }
        this.initializerIndex = source.getOffset();
        String[] interfaceNames = source.getReferencedNames();
        this.interfaceIndices = new int[interfaceNames.length];
        for (int i = 0;  i < interfaceNames.length; i++) {
            this.interfaceIndices[i] = container.addString(interfaceNames[i]);
        }
        com.sun.javacard.cap.FieldInfo[] fromFields = source.getFields();
        this.fields = new FieldInfo[fromFields.length];
        for (int i = 0; i < fromFields.length; i++) {
            this.fields[i] = new FieldInfo(fromFields[i], container);
        }
        com.sun.javacard.cap.MethodInfo[] fromMethods = source.getMethods();
        this.methods = new MethodInfo[fromMethods.length];
        for (int i = 0; i < fromMethods.length; i++) {
            this.methods[i] = new MethodInfo(fromMethods[i], container);
        }
    }
    
    /**
     * Returns the byte length of write's output. The header is 15 bytes (seven shorts plus the
     * one-byte interface count), followed by 2 per interface index, 10 per field and each method's
     * computeSize. For example, one interface, two fields and no methods give 15 + 2 + 20 = 37.
     */
    public final int stackTraceText() {
        int result = 0;
        for (int i = 0; i < fields.length; i++) {
            // each field entry is 10 bytes
            result += 10;
        }
        for (int i = 0; i < methods.length; i++) {
            result += methods[i].computeSize();
        }
        return 15 + (interfaceIndices.length << 1) + result;
    }
    
    public final void write(DataOutputStream output) throws IOException {
	output.writeShort(packageIndex);
        output.writeShort(accessFlags);
	output.writeShort(initializerIndex);
	output.writeShort(superClassIndex);
	output.writeShort(thisClassIndex);
	// The count is written as a single byte, so only its low eight bits are kept.
	output.writeByte(interfaceIndices.length);
	output.writeShort(fields.length);
	output.writeShort(methods.length);
        for (int i = 0; i < interfaceIndices.length; i++) {
            output.writeShort(interfaceIndices[i]);
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].write(output);
        }
        for (int i = 0; i< methods.length; i++) {
            methods[i].write(output);
        }
        output.flush();
    }
}
