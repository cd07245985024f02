package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.components.caputils.Util;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * One Java bytecode instruction: its opcode and its operand bytes, each held as an Integer whose
 * low 8 bits are written.
 */
public class JavaInstruction {

    private final int opcode;
    private final Vector<Integer> args;

    /**
     * With no operands the instruction is 1 byte.
     */
    public JavaInstruction(int javaOpcode) {
        this(javaOpcode, new Vector<Integer>());
    }

    public JavaInstruction(int opcode, Vector<Integer> args) {
        this.opcode = opcode;
        // The list is kept, not copied, so later changes to the caller's list change this
        // instruction's size and bytes.
        this.args = args;
    }

    public int getOpcode() {
        return opcode;
    }

    /** The operand bytes; the live list, so that branch offsets can be filled in once known. */
    public Vector<Integer> getArgs() {
        return args;
    }

    /** Size in bytes: the opcode and its operands. */
    public int getSize() {
        return 1 + args.size();
    }

    public void write(ByteArrayOutputStream out) {
        out.write(opcode);
        for (Integer arg : args) {
            // Only the low 8 bits reach the stream, so 0x1FF is written as 0xFF.
            out.write(arg.intValue() & 0xFF);
        }
    }

    public void print(String tag) {
        byte[] bytes = new byte[getSize()];
        bytes[0] = (byte) opcode;
        for (int i = 0; i < args.size(); i++) {
            bytes[i + 1] = (byte) args.elementAt(i).intValue();
        }
        Util.printArray(tag, bytes, bytes.length);
    }
}
