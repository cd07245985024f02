package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.components.caputils.ClassConstantPool;
import com.sun.javacard.components.caputils.Util;
import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * JCFieldAccessInstr class, which handles field access instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCFieldAccessInstr extends Instruction {
    private byte[] args;

    /**
     * Constructor for JCFieldAccessInstr
     *
     * @param jc JCByteCode instruction
     * @param cp ClassConstantPool to get CP information
     */
    public JCFieldAccessInstr(Instr jc, ClassConstantPool cp) {
        super(jc);
        switch (jc.opcode) {
            // Each group of four JC opcodes maps to one Java field opcode, with jc.arg resolved
            // through the class constant pool.
            case 123:
            case 124:
            case 125:
            case 126:
                setInstruction(178, jc.arg, cp);  // getstatic
                break;
            case 127:
            case 128:
            case 129:
            case 130:
                setInstruction(179, jc.arg, cp);  // putstatic
                break;
            case 131:
            case 132:
            case 133:
            case 134:
                setInstruction(180, jc.arg, cp);  // getfield
                break;
            case 135:
            case 136:
            case 137:
            case 138:
                setInstruction(181, jc.arg, cp);  // putfield
                break;
            case 169:
            case 170:
            case 171:
            case 172:
                setInstruction(180, jc.arg, cp);  // getfield
                break;
            case 173:
            case 174:
            case 175:
            case 176:
                // aload_0 is added first to push the object reference, since these forms take no
                // reference from the stack.
                javaInstructions.add(new JavaInstruction(42));  // aload_0
                setInstruction(180, jc.arg, cp);  // getfield
                break;
            case 177:
            case 178:
            case 179:
            case 180:
                setInstruction(181, jc.arg, cp);  // putfield
                break;
            case 181:
            case 182:
            case 183:
            case 184:
                // aload_0 is pushed after the value that is already on the stack; swap puts the
                // value back on top, where putfield takes it.
                javaInstructions.add(new JavaInstruction(42));  // aload_0
                javaInstructions.add(new JavaInstruction(95));  // swap
                setInstruction(181, jc.arg, cp);  // putfield
                break;
            default:
                break;
        }
    }

    /**
     * Constructor for JCFieldAccessInstr
     *
     * @param op   Java Opcode
     * @param arg  integer argument
     */
    public JCFieldAccessInstr(int op, int arg) {
        super(null);
        Vector v = new Vector();
        byte tmp[] = Util.getShortBytes((short) arg);
        v.add(new Integer(tmp[0] & 0xFF));
        v.add(new Integer(tmp[1] & 0xFF));
        javaInstructions.add(new JavaInstruction(op, v));
    }


    /**
     * Generates JavaInstruction for Java opcode
     *
     * @param op     Java opcode
     * @param arg    integer argument
     * @param cp     ClassConstantPool to get CP information
     */
    void setInstruction(int op, int arg, ClassConstantPool cp) {
        // The index is written big-endian in two bytes, and values over 0xFFFF are cut to 16 bits.
        int cpIndex = cp.getFieldCPEntry(arg);
        Vector v = new Vector();
        byte tmp[] = Util.getShortBytes((short) cpIndex);
        v.add(new Integer(tmp[0] & 0xFF));
        v.add(new Integer(tmp[1] & 0xFF));
        javaInstructions.add(new JavaInstruction(op, v));
    }

}
