package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.components.caputils.ClassConstantPool;
import com.sun.javacard.components.caputils.Util;
import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * JCInvokeInstr class, which handles invoke instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCInvokeInstr extends Instruction {

    /**
     * Constructor for JCInvokeInstr
     *
     * @param jc JCByteCode instruction
     * @param cp ClassConstantPool to get CP information
     */
    public JCInvokeInstr(Instr jc, ClassConstantPool cp) {
        super(jc);
        switch (jc.opcode) {
            case 139:
                setInstruction(182, jc.arg, cp);  // invokevirtual
                break;
            case 140:
                setInstruction(183, jc.arg, cp);  // invokespecial
                break;
            case 141:
                setInstruction(184, jc.arg, cp);  // invokestatic
                break;
            case 142:
                // constant pool index of the interface method
                short refIndex = (short) cp.getInterfaceMethodRef
                        (jc.arg, jc.arg2);
                Vector v = new Vector();
                byte b[] = Util.getShortBytes(refIndex);
                v.add(new Integer(b[0] & 0xFF));
                v.add(new Integer(b[1] & 0xFF));
                // This is invokeinterface's count byte, taken as jc.arg3 without any conversion.
                v.add(new Integer(jc.arg3));  // nArgs
                v.add(new Integer(0));  // reserved zero byte
                javaInstructions.add(new JavaInstruction(185, v));  // invokeinterface
                break;
            default:
                break;
        }
    }


    /**
     * Generates JavaInstruction for Java opcode
     *
     * @param op     Java opcode
     * @param arg    integer argument
     * @param cp     ClassConstantPool to get CP information
     */
    void setInstruction(int op, int arg, ClassConstantPool cp) {
        // This converts a JC method reference into a Java constant-pool index and writes it high
        // byte first.
        int cpIndex = cp.getMethodCPEntry(arg);
        Vector v = new Vector();
        byte tmp[] = Util.getShortBytes((short) cpIndex);
        v.add(new Integer(tmp[0] & 0xFF));
        v.add(new Integer(tmp[1] & 0xFF));
        javaInstructions.add(new JavaInstruction(op, v));
    }
}
