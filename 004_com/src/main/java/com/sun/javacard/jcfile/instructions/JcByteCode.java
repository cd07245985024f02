package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcasm.Instruction;

/**
 * Mnemonics of the card bytecodes, as the assembler reads them in a .jca file: the assembler's
 * opcode table.
 */
public final class JcByteCode
{

    /**
     * Returns the mnemonic of a card opcode, or null for a value that is no card bytecode.
     */
    public static String getMnemonic(int opcode)
    {
        // Delegates to the assembler's Instruction table, so the mnemonics here and those read
        // from .jca files always agree.
        return Instruction.getMnemonic(opcode);
    }
}
