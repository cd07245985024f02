/*
 * Maps each JVM opcode value to its mnemonic and to an integer flag value, using one static array
 * that is indexed directly by the opcode. Neither lookup searches, so each call runs in constant
 * time, and the order of the entries is the whole mapping. The two methods read the same entry, so
 * an opcode that is valid for one is valid for the other. The shown methods only read the array,
 * so no state changes after class initialization and no call order is required.
 */
package com.sun.javacard.classfile.instructions;

/**
 * Flag values repeat by instruction kind, so a value alone cannot identify an opcode. The value
 * 0x01 is held by nop, the aconst_null, iconst, lconst, fconst and dconst pushes, and every
 * short-form load and store. It is also held by every array element access, stack and arithmetic
 * opcode except iinc (0x30), and by every shift, logic, conversion, compare and return opcode. The
 * opcodes arraylength, athrow, monitorenter, monitorexit and the unused slot at 0xba hold it as
 * well.
 */
public final class JavaByteCode {
    /**
     * Position is the opcode, so inserting or removing an entry shifts every opcode after it; the
     * trailing hex comments mark the expected positions. The table runs from 0x00 to 0xc9 (202
     * entries), and the "xxxunusedxxx" entry at 0xba holds that slot so "new" stays at 0xbb. The
     * second argument is the flag value that getLoadCategory returns.
     */
    private static NameIndexPair[] opcodes =
    {
	new NameIndexPair("nop",               0x01), // 0x00
	new NameIndexPair("aconst_null",       0x01), // 0x01
	new NameIndexPair("iconst_m1",		       0x01), // 0x02
	new NameIndexPair("iconst_0",		       0x01), // 0x03
	new NameIndexPair("iconst_1",		       0x01), // 0x04
	new NameIndexPair("iconst_2",		       0x01), // 0x05
	new NameIndexPair("iconst_3",		       0x01), // 0x06
	new NameIndexPair("iconst_4",		       0x01), // 0x07
	new NameIndexPair("iconst_5",		       0x01), // 0x08
	new NameIndexPair("lconst_0",		       0x01),   // 0x09
	new NameIndexPair("lconst_1",		       0x01),   // 0x0A
	new NameIndexPair("fconst_0",		       0x01), // 0x0B
	new NameIndexPair("fconst_1",		       0x01), // 0x0C
	new NameIndexPair("fconst_2",		       0x01), // 0x0D
	new NameIndexPair("dconst_0",		       0x01),   // 0x0E
	new NameIndexPair("dconst_1",		       0x01),   // 0x0F

	new NameIndexPair("bipush",		       0x20), // 0x10
	new NameIndexPair("sipush",		       0x100), // 0x11
	new NameIndexPair("ldc",			       0x40), // 0x12
	new NameIndexPair("ldc_w",		       0x300),  // 0x13
	new NameIndexPair("ldc2_w",		       0x300),  // 0x14
	new NameIndexPair("iload",		       0x10), // 0x15
	new NameIndexPair("lload",		       0x10), // 0x16
	new NameIndexPair("fload",		       0x10), // 0x17
	new NameIndexPair("dload",		       0x10),   // 0x18
	new NameIndexPair("aload",		       0x10), // 0x19

    new NameIndexPair("iload_0",		       0x01), // 0x1a
	new NameIndexPair("iload_1",		       0x01), // 0x1b
	new NameIndexPair("iload_2",		       0x01), // 0x1c
	new NameIndexPair("iload_3",		       0x01), // 0x1d
	new NameIndexPair("lload_0",		       0x01),  // 0x1e
	new NameIndexPair("lload_1",		       0x01),  // 0x1f
	new NameIndexPair("lload_2",		       0x01),  // 0x20
	new NameIndexPair("lload_3",		       0x01),  // 0x21

	new NameIndexPair("fload_0",		       0x01), // 0x22
	new NameIndexPair("fload_1",		       0x01), // 0x23
	new NameIndexPair("fload_2",		       0x01), // 0x24
	new NameIndexPair("fload_3",		       0x01), // 0x25
	new NameIndexPair("dload_0",		       0x01),  // 0x26
	new NameIndexPair("dload_1",		       0x01),  // 0x27
	new NameIndexPair("dload_2",		       0x01),  // 0x28
	new NameIndexPair("dload_3",		       0x01),  // 0x29

new NameIndexPair("aload_0",		       0x01), // 0x2a
	new NameIndexPair("aload_1",		       0x01), // 0x2b
	new NameIndexPair("aload_2",		       0x01), // 0x2c
	new NameIndexPair("aload_3",		       0x01), // 0x2d

    new NameIndexPair("iaload",		       0x01), // 0x2e
	new NameIndexPair("laload",		       0x01), // 0x2f
	new NameIndexPair("faload",		       0x01), // 0x30
	new NameIndexPair("daload",		       0x01),    // 0x31
	new NameIndexPair("aaload",		       0x01), // 0x32
	new NameIndexPair("baload",		       0x01), // 0x33
	new NameIndexPair("caload",		       0x01), // 0x34
	new NameIndexPair("saload",		       0x01), // 0x35

	new NameIndexPair("istore",		       0x10), // 0x36
	new NameIndexPair("lstore",		       0x10), // 0x37
	new NameIndexPair("fstore",		       0x10), // 0x38
	new NameIndexPair("dstore",		       0x10), // 0x39
	new NameIndexPair("astore",		       0x10), // 0x3a

	new NameIndexPair("istore_0",		       0x01), // 0x3b
	new NameIndexPair("istore_1",		       0x01), // 0x3c
	new NameIndexPair("istore_2",		       0x01), // 0x3d
	new NameIndexPair("istore_3",		       0x01), // 0x3e
	new NameIndexPair("lstore_0",		       0x01), // 0x3f
	new NameIndexPair("lstore_1",		       0x01), // 0x40
	new NameIndexPair("lstore_2",		       0x01), // 0x41

	new NameIndexPair("lstore_3",		       0x01), // 0x42

 	new NameIndexPair("fstore_0",		       0x01), // 0x43
	new NameIndexPair("fstore_1",		       0x01), // 0x44
	new NameIndexPair("fstore_2",		       0x01), // 0x45
	new NameIndexPair("fstore_3",		       0x01), // 0x46
 	new NameIndexPair("dstore_0",		       0x01), // 0x47
	new NameIndexPair("dstore_1",		       0x01), // 0x48
	new NameIndexPair("dstore_2",		       0x01), // 0x49
	new NameIndexPair("dstore_3",		       0x01), // 0x4a
	new NameIndexPair("astore_0",		       0x01), // 0x4b
	new NameIndexPair("astore_1",		       0x01), // 0x4c
	new NameIndexPair("astore_2",		       0x01), // 0x4d
	new NameIndexPair("astore_3",		       0x01), // 0x4e

	new NameIndexPair("iastore",		       0x01), // 0x4f
	new NameIndexPair("lastore",		       0x01), // 0x50
	new NameIndexPair("fastore",		       0x01), // 0x51
	new NameIndexPair("dastore",		       0x01), // 0x52
	new NameIndexPair("aastore",		       0x01), // 0x53
	new NameIndexPair("bastore",		       0x01), // 0x54
	new NameIndexPair("castore",		       0x01), // 0x55
	new NameIndexPair("sastore",		       0x01), // 0x56
	new NameIndexPair("pop",			       0x01), // 0x57
	new NameIndexPair("pop2",		       0x01), // 0x58
	new NameIndexPair("dup",			       0x01), // 0x59
	new NameIndexPair("dup_x1",		       0x01), // 0x5a
	new NameIndexPair("dup_x2",		       0x01), // 0x5b
	new NameIndexPair("dup2",		       0x01), // 0x5c
	new NameIndexPair("dup2_x1",		       0x01), // 0x5d
	new NameIndexPair("dup2_x2",		       0x01), // 0x5e
	new NameIndexPair("swap",		       0x01), // 0x5f
	new NameIndexPair("iadd",              0x01),               // 0x60
	new NameIndexPair("ladd",              0x01),
	new NameIndexPair("fadd",              0x01),
	new NameIndexPair("dadd",              0x01),
	new NameIndexPair("isub",              0x01),               // 0x64
	new NameIndexPair("lsub",              0x01),
	new NameIndexPair("fsub",              0x01),
	new NameIndexPair("dsub",              0x01),
	new NameIndexPair("imul",              0x01),               // 0x68
	new NameIndexPair("lmul",              0x01),
	new NameIndexPair("fmul",              0x01),
	new NameIndexPair("dmul",              0x01),
	new NameIndexPair("idiv",              0x01),               // 0x6c
	new NameIndexPair("ldiv",              0x01),
	new NameIndexPair("fdiv",              0x01),
	new NameIndexPair("ddiv",              0x01),
	new NameIndexPair("irem",              0x01),               // 0x70
	new NameIndexPair("lrem",              0x01),
	new NameIndexPair("frem",              0x01),
	new NameIndexPair("drem",              0x01),
	new NameIndexPair("ineg",              0x01),               // 0x74
	new NameIndexPair("lneg",              0x01),
	new NameIndexPair("fneg",              0x01),
	new NameIndexPair("dneg",              0x01),
	new NameIndexPair("ishl",              0x01),               // 0x78
	new NameIndexPair("lshl",              0x01),
	new NameIndexPair("ishr",              0x01),
	new NameIndexPair("lshr",              0x01),
	new NameIndexPair("iushr",             0x01),               // 0x7c
	new NameIndexPair("lushr",             0x01),
	new NameIndexPair("iand",              0x01),
	new NameIndexPair("land",              0x01),
	new NameIndexPair("ior",               0x01),               // 0x80
	new NameIndexPair("lor",               0x01),
	new NameIndexPair("ixor",              0x01),
	new NameIndexPair("lxor",              0x01),
	new NameIndexPair("iinc",              0x30),               // 0x84
	new NameIndexPair("i2l",               0x01),                // 0x85
	new NameIndexPair("i2f",               0x01),
	new NameIndexPair("i2d",               0x01),
	new NameIndexPair("l2i",               0x01),
	new NameIndexPair("l2f",               0x01),
	new NameIndexPair("l2d",               0x01),
	new NameIndexPair("f2i",               0x01),
	new NameIndexPair("f2l",               0x01),                 // 0x8c
	new NameIndexPair("f2d",               0x01),
	new NameIndexPair("d2i",               0x01),
	new NameIndexPair("d2l",               0x01),
	new NameIndexPair("d2f",               0x01),               // 0x90
	new NameIndexPair("i2b",               0x01),
	new NameIndexPair("i2c",               0x01),
	new NameIndexPair("i2s",               0x01),
	new NameIndexPair("lcmp",              0x01),               // 0x94
	new NameIndexPair("fcmpl",             0x01),
	new NameIndexPair("fcmpg",             0x01),
	new NameIndexPair("dcmpl",             0x01),
	new NameIndexPair("dcmpg",             0x01),               // 0x98
	new NameIndexPair("ifeq",              0x200),
	new NameIndexPair("ifne",              0x200),
	new NameIndexPair("iflt",              0x200),
	new NameIndexPair("ifge",              0x200),              // 0x9c
	new NameIndexPair("ifgt",              0x200),
	new NameIndexPair("ifle",              0x200),
	new NameIndexPair("if_icmpeq",         0x200),
	new NameIndexPair("if_icmpne",         0x200),              // 0xa0
	new NameIndexPair("if_icmplt",         0x200),
	new NameIndexPair("if_icmpge",         0x200),
	new NameIndexPair("if_icmpgt",         0x200),
	new NameIndexPair("if_icmple",         0x200),              // 0xa4
	new NameIndexPair("if_acmpeq",         0x200),
	new NameIndexPair("if_acmpne",         0x200),
	new NameIndexPair("goto",              0x200),
	new NameIndexPair("jsr",               0x200),               // 0xa8
	new NameIndexPair("ret",               0x10),
	new NameIndexPair("tableswitch",       0x1000),
	new NameIndexPair("lookupswitch",      0x2000),
	new NameIndexPair("ireturn",           0x01),                 // 0xac
	new NameIndexPair("lreturn",           0x01),
	new NameIndexPair("freturn",           0x01),
	new NameIndexPair("dreturn",           0x01),
	new NameIndexPair("areturn",           0x01),                // 0xb0
	new NameIndexPair("return",            0x01),
	new NameIndexPair("getstatic",         0x400),
	new NameIndexPair("putstatic",         0x400),
	new NameIndexPair("getfield",          0x400),              // 0xb4
	new NameIndexPair("putfield",          0x400),
	new NameIndexPair("invokevirtual",     0x500),
	new NameIndexPair("invokespecial",     0x500),
	new NameIndexPair("invokestatic",      0x500),               // 0xb8
	new NameIndexPair("invokeinterface",   0x700),
	new NameIndexPair("xxxunusedxxx",      0x01),
	new NameIndexPair("new",               0x600),
	new NameIndexPair("newarray",          0x10),                 // 0xbc
	new NameIndexPair("anewarray",         0x600),
	new NameIndexPair("arraylength",       0x01),
	new NameIndexPair("athrow",            0x01),
	new NameIndexPair("checkcast",         0x600),               // 0xc0
	new NameIndexPair("instanceof",        0x600),
	new NameIndexPair("monitorenter",      0x01),
	new NameIndexPair("monitorexit",       0x01),
	new NameIndexPair("wide",              0x4000),           // 0xc4
	new NameIndexPair("multianewarray",    0x5000),
	new NameIndexPair("ifnull",            0x200),
	new NameIndexPair("ifnonnull",         0x200),
	new NameIndexPair("goto_w",            0x3000),           // 0xc8
	new NameIndexPair("jsr_w",             0x3000),
    };
    
    /**
     * Returns the name at position opcode. For example, getMnemonic(0xbb) gives "new" and
     * getMnemonic(0xb6) gives "invokevirtual", while 0xba returns the placeholder "xxxunusedxxx"
     * rather than failing. Valid input is 0 to 0xc9. Any other value, including 0xca to 0xff, is
     * outside the array and throws ArrayIndexOutOfBoundsException. getLoadCategory fails for
     * exactly the same values because it reads the same array.
     */
    public static String getMnemonic(int opcode) {
	// A Java byte is signed, so an opcode such as 0xbb read into a byte arrives as -69. It must be
	// masked with & 0xff before this call, or the negative index throws instead of returning
	// "new".
	return opcodes[opcode].getName();
    }

    /**
     * Returns the flag value stored beside the name; for example, getLoadCategory(0x12) returns 0x40.
     */
    public static int getLoadCategory(int opcode) {
	// Besides 0x01, equal values group related opcodes. The one-index local forms iload to aload
	// and istore to astore share 0x10 with ret and newarray. Every conditional branch, goto and
	// jsr hold 0x200, while goto_w and jsr_w hold 0x3000. The four field instructions hold 0x400.
	// invokevirtual, invokespecial and invokestatic hold 0x500, but invokeinterface holds 0x700.
	// new, anewarray, checkcast and instanceof share 0x600, and ldc_w and ldc2_w share 0x300. The
	// value is returned as stored, without decoding.
	return opcodes[opcode].getIndex();
    }
}
