package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;

import java.util.Vector;

/**
 * Pairs one JC bytecode instruction with the Java bytecode sequence that replaces it. Subclasses
 * fill in the sequence while they are being constructed.
 */
public class Instruction {
    // JC ByteCode instruction
    protected Instr jcInstruction;
    // Java bytecode output.
    // Some JC bytecodes map to a single Java instruction,
    // others map to several Java instructions.
    protected Vector<JavaInstruction> javaInstructions;

    /**
     * Constructor for Instruction
     *
     * @param jc JCByteCode instruction
     */
    public Instruction(Instr jc) {
        jcInstruction = jc;
        javaInstructions = new Vector<>();
    }

    /**
     * Constructor for Instruction
     *
     * @param jc JCByteCode instruction
     * @param jv JavaByteCode instruction
     */
    public Instruction(Instr jc, JavaInstruction jv) {
        this(jc);
        javaInstructions.add(jv);
    }

    /**
     * Returns the JC Instruction
     *
     * @return JC Instruction
     */
    public Instr getJCInstruction() {
        return jcInstruction;
    }

    /**
     * Returns the vector of Java Instructions
     *
     * @return list of Java Instructions
     */
    public Vector<JavaInstruction> getJavaInstructions() {
        // Returns the live list and not a copy, so callers that change it change this instruction.
        return javaInstructions;
    }

    /**
     * Ends the whole JVM with status 1, so no conversion goes on after this call.
     */
    public void notImplementedError(String name) {
        System.out.println("Conversion for " + name + " has not been implemented yet");
        System.exit(1);
    }
}
