/*
 * Builds the debug record for one method. It holds name and descriptor pool indices, a code length
 * summed over the code attributes, one handler entry per member chained from each parameter, and
 * line number entries made by grouping consecutive attributes that share a label. computeSize must
 * match the bytes write emits, because ClassInfo adds it into the class size that the container
 * checks.
 */
package com.sun.javacard.debug;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.cap.MemberInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MethodInfo extends com.sun.javacard.classfile2.NameAndType {
    private int nameIndex;
    private int descriptorIndex;
    private int maxStack;
    private int argCount;
    private int codeLength;
    private ExceptionHandler[] exceptionHandlers;
    private LineNumberEntry[] lineNumbers;

    public MethodInfo(final com.sun.javacard.cap.MethodInfo source,
                      final DebugComponent container) {
        super(source);
        nameIndex = container.addString(this.name);
        descriptorIndex = container.addString(this.descriptor);
        argCount = source.getEncodedSize();
        maxStack = source.getOffset();

        // This is the same sum that ExceptionHandler.labelOffset returns for label -1.
        for (Attribute attribute = source.getCode(); attribute != null; attribute = attribute.getNext()) {
            codeLength += attribute.getSize();
        }

        MemberInfo[] parameters = source.getParameters();
        Vector exceptionVector = new Vector();
        // Each parameter heads a chain followed through getNext. Every member in every chain
        // becomes one handler, in chain order.
        for (int i = 0; i < parameters.length; i++) {
            for (MemberInfo mi = parameters[i]; mi != null; mi = mi.getNext()) {
                exceptionVector.addElement(new ExceptionHandler(source, mi, container));
            }
        }
        exceptionHandlers = new ExceptionHandler[exceptionVector.size()];
        exceptionVector.copyInto(exceptionHandlers);

        Attribute current = source.getCode();
        Vector lineNumberVector = new Vector(20, 10);
        // Only consecutive attributes with the same label are grouped, so a label that reappears
        // after a different one gets a second entry.
        while (current != null) {
            Attribute first = current;
            Attribute last = current;
            int label = first.getLabel();
            // stops on the first entry of the next line, if there is one
            for (; current != null; current = current.getNext()) {
                last = current;
                if (current.getLabel() != label) {
                    break;
                }
            }
            // The end is inclusive. Take attributes with depth 0/size 2/label 5, depth 2/size
            // 3/label 5 and depth 5/size 1/label 6. The first group stops at depth 5, giving end 5
            // - 1 = 4 and the entry (0, 4, 5). The last group ends the chain, giving end 5 + 1 - 1
            // = 5 and the entry (5, 5, 6).
            int start = first.getStackDepth();
            int end = last.getStackDepth();
            if (current != null) {
                end--;
            } else {
                end += last.getSize() - 1;
            }
            lineNumberVector.addElement(new LineNumberEntry(start, end, label));
        }
        lineNumbers = new LineNumberEntry[lineNumberVector.size()];
        lineNumberVector.copyInto(lineNumbers);
    }
    
    public final int computeSize() {
	int result = 0;
        for (int i = 0; i < exceptionHandlers.length; i++) {
            // each exception handler entry is 9 bytes
            result += 9;
        }
        for (int i = 0; i < lineNumbers.length; i++) {
            // each line number entry is 6 bytes
            result += 6;
        }

	// 15 is the fixed part that write emits: seven shorts plus the one-byte argCount.
	return 15 + result;
    }
    
    public final void write(DataOutputStream output) throws IOException {
	output.writeShort(nameIndex);
	output.writeShort(descriptorIndex);
	output.writeShort(flags);
	output.writeShort(maxStack);
	output.writeByte(argCount);
	output.writeShort(codeLength);
        output.writeShort(exceptionHandlers.length);
        output.writeShort(lineNumbers.length);
        for (int i = 0; i < exceptionHandlers.length; i++) {
            exceptionHandlers[i].write(output);
        }
        for (int i = 0; i < lineNumbers.length; i++) {
            lineNumbers[i].write(output);
        }
        output.flush();
    }
}
