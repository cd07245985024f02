/*
 * Builds the 10-byte debug record for one field: name and descriptor pool indices, the access
 * flags, and a four-byte value chosen from the field's modifiers.
 */
package com.sun.javacard.debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public final class FieldInfo extends com.sun.javacard.classfile2.MethodInfo {
    private int nameIndex;
    private int descriptorIndex;
    private int constantValue;

    public FieldInfo(final com.sun.javacard.cap.FieldInfo source,
                     final DebugComponent container) {
        super(source);
        this.nameIndex = container.addString(this.name);
        this.descriptorIndex = container.addString(this.descriptor);
        this.constantValue = source.getOffset();
    }

    public final void write(DataOutputStream output) throws IOException {
	output.writeShort(nameIndex);
	output.writeShort(descriptorIndex);
	output.writeShort(accessFlags);
	// Static final fields write argumentTypes[0], other static fields write the offset copied from
	// the source, and instance fields write slot. Each of the three is written as an int.
	if (Modifier.isStatic(accessFlags)) {
	    if (Modifier.isFinal(accessFlags)) {
		output.writeInt(argumentTypes[0]);
	    } else {
		output.writeInt(constantValue);
            }
	} else {
	    output.writeInt(slot);
	}
        output.flush();
    }
}
