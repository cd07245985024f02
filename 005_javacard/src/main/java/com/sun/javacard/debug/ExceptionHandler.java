/*
 * Builds one 9-byte debug entry for a handler member of a method. It stores pool indices for the
 * member's name and descriptor and turns its start and end labels into code positions through
 * labelOffset.
 */
package com.sun.javacard.debug;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.cap.MemberInfo;

import java.io.DataOutputStream;
import java.io.IOException;

public final class ExceptionHandler {
    private int flags;
    private int nameIndex;
    private String name;
    private int descriptorIndex;
    private String descriptor;
    private int startOffset;
    private int endOffset;

    public ExceptionHandler(final com.sun.javacard.cap.MethodInfo method,
                            final MemberInfo member,
                            final DebugComponent container) {
        flags = member.getMaxLocals();
        name = member.getName();
        nameIndex = container.addString(name);
        descriptor = member.getDescriptor();
        descriptorIndex = container.addString(descriptor);
        startOffset = labelOffset(method, member.getOffset());
        endOffset = labelOffset(method, member.getLength());
    }
    
    public final void write(DataOutputStream output) throws IOException {
        output.writeByte(flags);
        output.writeShort(nameIndex);
        output.writeShort(descriptorIndex);
        output.writeShort(startOffset);
        // Writes the span rather than the end. For example, start 4 and end 10 write 6.
        output.writeShort(endOffset - startOffset);
    }
    
    /**
     * Label -1 stands for the end of the code and returns the summed sizes of every attribute. Any
     * other label returns the getStackDepth of the first attribute whose getOffset equals it, or
     * -1 if no attribute matches.
     */
    private static int labelOffset(final com.sun.javacard.cap.MethodInfo method,
				   final int label) {
        Attribute attribute = method.getCode();
        int offset = 0;
        if (label == -1) {
            while (attribute != null) {
                offset += attribute.getSize();
                attribute = attribute.getNext();
            }
            return offset;
        } else {
            while (attribute != null) {
                if (label == attribute.getOffset()) {
                    return attribute.getStackDepth();
                }
                attribute = attribute.getNext();
            }
        }
        return -1;
    }
}
