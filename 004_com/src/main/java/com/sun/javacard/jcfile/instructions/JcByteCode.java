package com.sun.javacard.jcfile.instructions;

/**
 * Mnemonics of the card bytecodes 0x00 to 0xb8, 0xfe and 0xff, as the assembler reads them in a
 * .jca file.
 */
public final class JcByteCode {

    // Position is the opcode.
    private static final String[] mnemonics = {
	"nop", "aconst_null", "sconst_m1", "sconst_0", "sconst_1", "sconst_2", "sconst_3", "sconst_4", // 0x00
	"sconst_5", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3", "iconst_4", "iconst_5", // 0x08
	"bspush", "sspush", "bipush", "sipush", "iipush", "aload", "sload", "iload", // 0x10
	"aload_0", "aload_1", "aload_2", "aload_3", "sload_0", "sload_1", "sload_2", "sload_3", // 0x18
	"iload_0", "iload_1", "iload_2", "iload_3", "aaload", "baload", "saload", "iaload", // 0x20
	"astore", "sstore", "istore", "astore_0", "astore_1", "astore_2", "astore_3", "sstore_0", // 0x28
	"sstore_1", "sstore_2", "sstore_3", "istore_0", "istore_1", "istore_2", "istore_3", "aastore", // 0x30
	"bastore", "sastore", "iastore", "pop", "pop2", "dup", "dup2", "dup_x", // 0x38
	"swap_x", "sadd", "iadd", "ssub", "isub", "smul", "imul", "sdiv", // 0x40
	"idiv", "srem", "irem", "sneg", "ineg", "sshl", "ishl", "sshr", // 0x48
	"ishr", "sushr", "iushr", "sand", "iand", "sor", "ior", "sxor", // 0x50
	"ixor", "sinc", "iinc", "s2b", "s2i", "i2b", "i2s", "icmp", // 0x58
	"ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "ifnull", "ifnonnull", // 0x60
	"if_acmpeq", "if_acmpne", "if_scmpeq", "if_scmpne", "if_scmplt", "if_scmpge", "if_scmpgt", "if_scmple", // 0x68
	"goto", "jsr", "ret", "stableswitch", "itableswitch", "slookupswitch", "ilookupswitch", "areturn", // 0x70
	"sreturn", "ireturn", "return", "getstatic_a", "getstatic_b", "getstatic_s", "getstatic_i", "putstatic_a", // 0x78
	"putstatic_b", "putstatic_s", "putstatic_i", "getfield_a", "getfield_b", "getfield_s", "getfield_i", "putfield_a", // 0x80
	"putfield_b", "putfield_s", "putfield_i", "invokevirtual", "invokespecial", "invokestatic", "invokeinterface", "new", // 0x88
	"newarray", "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "sinc_w", "iinc_w", // 0x90
	"ifeq_w", "ifne_w", "iflt_w", "ifge_w", "ifgt_w", "ifle_w", "ifnull_w", "ifnonnull_w", // 0x98
	"if_acmpeq_w", "if_acmpne_w", "if_scmpeq_w", "if_scmpne_w", "if_scmplt_w", "if_scmpge_w", "if_scmpgt_w", "if_scmple_w", // 0xa0
	"goto_w", "getfield_a_w", "getfield_b_w", "getfield_s_w", "getfield_i_w", "getfield_a_this", "getfield_b_this", "getfield_s_this", // 0xa8
	"getfield_i_this", "putfield_a_w", "putfield_b_w", "putfield_s_w", "putfield_i_w", "putfield_a_this", "putfield_b_this", "putfield_s_this", // 0xb0
	"putfield_i_this", // 0xb8
    };

    /**
     * Returns the mnemonic of a card opcode, or null for a value that is no card bytecode.
     */
    public static String getMnemonic(int opcode) {
	if (opcode >= 0 && opcode < mnemonics.length)
	    return mnemonics[opcode];
	if (opcode == 0xfe)
	    return "impdep1";
	if (opcode == 0xff)
	    return "impdep2";
	return null;
    }
}
