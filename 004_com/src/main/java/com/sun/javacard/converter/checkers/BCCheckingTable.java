/*
 * Maps each JVM opcode value to a fixed classification and answers three yes/no questions about
 * it. The static array opcodeTable is indexed directly by the unsigned opcode. Each query method
 * reads one entry, so all three share the same lookup and the same valid index range.
 * isAlwaysSupported reads the entry's narrow flag, while isClinitUnreasonable and
 * isClinitUnsupported both read its slot count. That count is 0, 1 or 2 in every entry, so for any
 * opcode at most one of the two clinit methods returns true. The flag and the count are
 * independent: iload (0x15) is narrow yet has slot count 2.
 */
package com.sun.javacard.converter.checkers;

/**
 * Holds no instance state: every member is static, and the table is built once when the class is
 * initialized. Rows sit in ascending opcode order from nop at 0x00 to jsr_w at 0xc9, so a row's
 * array position must equal its opcode; inserting or removing a row shifts every later opcode onto
 * the wrong entry. The lookups below read only the second and third constructor arguments of each
 * row.
 */
public final
class BCCheckingTable {

    // indexed by opcode value
    private static OpcodeInfo[] opcodeTable = new OpcodeInfo[] {
        new OpcodeInfo("nop", true, 1, true),                      // 0x00
        new OpcodeInfo("aconst_null", true, 0, true),              // 0x01
        new OpcodeInfo("iconst_m1", true, 0, true),                // 0x02
        new OpcodeInfo("iconst_0", true, 0, true),                 // 0x03
        new OpcodeInfo("iconst_1", true, 0, true),                 // 0x04
        new OpcodeInfo("iconst_2", true, 0, true),                 // 0x05
        new OpcodeInfo("iconst_3", true, 0, true),                 // 0x06
        new OpcodeInfo("iconst_4", true, 0, true),                 // 0x07
        new OpcodeInfo("iconst_5", true, 0, true),                 // 0x08
        new OpcodeInfo("lconst_0", false, 2, false),               // 0x09
        new OpcodeInfo("lconst_1", false, 2, false),               // 0x0a
        new OpcodeInfo("fconst_0", false, 2, false),               // 0x0b
        new OpcodeInfo("fconst_1", false, 2, false),               // 0x0c
        new OpcodeInfo("fconst_2", false, 2, false),               // 0x0d
        new OpcodeInfo("dconst_0", false, 2, false),               // 0x0e
        new OpcodeInfo("dconst_1", false, 2, false),               // 0x0f
        new OpcodeInfo("bipush", true, 0, true),                   // 0x10
        new OpcodeInfo("sipush", true, 0, true),                   // 0x11
        new OpcodeInfo("ldc", false, 0, false),                    // 0x12
        new OpcodeInfo("ldc_w", false, 0, false),                  // 0x13
        new OpcodeInfo("ldc2_w", false, 2, false),                 // 0x14
        new OpcodeInfo("iload", true, 2, false),                   // 0x15
        new OpcodeInfo("lload", false, 2, false),                  // 0x16
        new OpcodeInfo("fload", false, 2, false),                  // 0x17
        new OpcodeInfo("dload", false, 2, false),                  // 0x18
        new OpcodeInfo("aload", true, 2, true),                    // 0x19
        new OpcodeInfo("iload_0", true, 2, true),                  // 0x1a
        new OpcodeInfo("iload_1", true, 2, true),                  // 0x1b
        new OpcodeInfo("iload_2", true, 2, true),                  // 0x1c
        new OpcodeInfo("iload_3", true, 2, true),                  // 0x1d
        new OpcodeInfo("lload_0", false, 2, false),                // 0x1e
        new OpcodeInfo("lload_1", false, 2, false),                // 0x1f
        new OpcodeInfo("lload_2", false, 2, false),                // 0x20
        new OpcodeInfo("lload_3", false, 2, false),                // 0x21
        new OpcodeInfo("fload_0", false, 2, false),                // 0x22
        new OpcodeInfo("fload_1", false, 2, false),                // 0x23
        new OpcodeInfo("fload_2", false, 2, false),                // 0x24
        new OpcodeInfo("fload_3", false, 2, false),                // 0x25
        new OpcodeInfo("dload_0", false, 2, false),                // 0x26
        new OpcodeInfo("dload_1", false, 2, false),                // 0x27
        new OpcodeInfo("dload_2", false, 2, false),                // 0x28
        new OpcodeInfo("dload_3", false, 2, false),                // 0x29
        new OpcodeInfo("aload_0", true, 2, true),                  // 0x2a
        new OpcodeInfo("aload_1", true, 2, true),                  // 0x2b
        new OpcodeInfo("aload_2", true, 2, true),                  // 0x2c
        new OpcodeInfo("aload_3", true, 2, true),                  // 0x2d
        new OpcodeInfo("iaload", true, 2, true),                   // 0x2e
        new OpcodeInfo("laload", false, 2, false),                 // 0x2f
        new OpcodeInfo("faload", false, 2, false),                 // 0x30
        new OpcodeInfo("daload", false, 2, false),                 // 0x31
        new OpcodeInfo("aaload", true, 2, true),                   // 0x32
        new OpcodeInfo("baload", true, 2, true),                   // 0x33
        new OpcodeInfo("caload", false, 2, false),                 // 0x34
        new OpcodeInfo("saload", true, 2, true),                   // 0x35
        new OpcodeInfo("istore", true, 2, true),                   // 0x36
        new OpcodeInfo("lstore", false, 2, false),                 // 0x37
        new OpcodeInfo("fstore", false, 2, false),                 // 0x38
        new OpcodeInfo("dstore", false, 2, false),                 // 0x39
        new OpcodeInfo("astore", true, 2, true),                   // 0x3a
        new OpcodeInfo("istore_0", true, 2, true),                 // 0x3b
        new OpcodeInfo("istore_1", true, 2, true),                 // 0x3c
        new OpcodeInfo("istore_2", true, 2, true),                 // 0x3d
        new OpcodeInfo("istore_3", true, 2, true),                 // 0x3e
        new OpcodeInfo("lstore_0", false, 2, false),               // 0x3f
        new OpcodeInfo("lstore_1", false, 2, false),               // 0x40
        new OpcodeInfo("lstore_2", false, 2, false),               // 0x41
        new OpcodeInfo("lstore_3", false, 2, false),               // 0x42
        new OpcodeInfo("fstore_0", false, 2, false),               // 0x43
        new OpcodeInfo("fstore_1", false, 2, false),               // 0x44
        new OpcodeInfo("fstore_2", false, 2, false),               // 0x45
        new OpcodeInfo("fstore_3", false, 2, false),               // 0x46
        new OpcodeInfo("dstore_0", false, 2, false),               // 0x47
        new OpcodeInfo("dstore_1", false, 2, false),               // 0x48
        new OpcodeInfo("dstore_2", false, 2, false),               // 0x49
        new OpcodeInfo("dstore_3", false, 2, false),               // 0x4a
        new OpcodeInfo("astore_0", true, 2, true),                 // 0x4b
        new OpcodeInfo("astore_1", true, 2, true),                 // 0x4c
        new OpcodeInfo("astore_2", true, 2, true),                 // 0x4d
        new OpcodeInfo("astore_3", true, 2, true),                 // 0x4e
        new OpcodeInfo("iastore", true, 0, true),                  // 0x4f
        new OpcodeInfo("lastore", false, 2, false),                // 0x50
        new OpcodeInfo("fastore", false, 2, false),                // 0x51
        new OpcodeInfo("dastore", false, 2, false),                // 0x52
        new OpcodeInfo("aastore", true, 2, true),                  // 0x53
        new OpcodeInfo("bastore", true, 0, true),                  // 0x54
        new OpcodeInfo("castore", false, 2, false),                // 0x55
        new OpcodeInfo("sastore", true, 0, true),                  // 0x56
        new OpcodeInfo("pop", true, 1, true),                      // 0x57
        new OpcodeInfo("pop2", true, 1, true),                     // 0x58
        new OpcodeInfo("dup", true, 0, true),                      // 0x59
        new OpcodeInfo("dup_x1", true, 1, true),                   // 0x5a
        new OpcodeInfo("dup_x2", true, 1, true),                   // 0x5b
        new OpcodeInfo("dup2", true, 1, true),                     // 0x5c
        new OpcodeInfo("dup2_x1", true, 1, true),                  // 0x5d
        new OpcodeInfo("dup2_x2", true, 1, true),                  // 0x5e
        new OpcodeInfo("swap", true, 1, true),                     // 0x5f
        new OpcodeInfo("iadd", true, 1, true),                     // 0x60
        new OpcodeInfo("ladd", false, 2, false),                   // 0x61
        new OpcodeInfo("fadd", false, 2, false),                   // 0x62
        new OpcodeInfo("dadd", false, 2, false),                   // 0x63
        new OpcodeInfo("isub", true, 1, true),                     // 0x64
        new OpcodeInfo("lsub", false, 2, false),                   // 0x65
        new OpcodeInfo("fsub", false, 2, false),                   // 0x66
        new OpcodeInfo("dsub", false, 2, false),                   // 0x67
        new OpcodeInfo("imul", true, 1, true),                     // 0x68
        new OpcodeInfo("lmul", false, 2, false),                   // 0x69
        new OpcodeInfo("fmul", false, 2, false),                   // 0x6a
        new OpcodeInfo("dmul", false, 2, false),                   // 0x6b
        new OpcodeInfo("idiv", true, 1, true),                     // 0x6c
        new OpcodeInfo("ldiv", false, 2, false),                   // 0x6d
        new OpcodeInfo("fdiv", false, 2, false),                   // 0x6e
        new OpcodeInfo("ddiv", false, 2, false),                   // 0x6f
        new OpcodeInfo("irem", true, 1, true),                     // 0x70
        new OpcodeInfo("lrem", false, 2, false),                   // 0x71
        new OpcodeInfo("frem", false, 2, false),                   // 0x72
        new OpcodeInfo("drem", false, 2, false),                   // 0x73
        new OpcodeInfo("ineg", true, 1, true),                     // 0x74
        new OpcodeInfo("lneg", false, 2, false),                   // 0x75
        new OpcodeInfo("fneg", false, 2, false),                   // 0x76
        new OpcodeInfo("dneg", false, 2, false),                   // 0x77
        new OpcodeInfo("ishl", true, 1, true),                     // 0x78
        new OpcodeInfo("lshl", false, 2, false),                   // 0x79
        new OpcodeInfo("ishr", true, 1, true),                     // 0x7a
        new OpcodeInfo("lshr", false, 2, false),                   // 0x7b
        new OpcodeInfo("iushr", true, 1, true),                    // 0x7c
        new OpcodeInfo("lushr", false, 2, false),                  // 0x7d
        new OpcodeInfo("iand", true, 1, true),                     // 0x7e
        new OpcodeInfo("land", false, 2, false),                   // 0x7f
        new OpcodeInfo("ior", true, 1, true),                      // 0x80
        new OpcodeInfo("lor", false, 2, false),                    // 0x81
        new OpcodeInfo("ixor", true, 1, true),                     // 0x82
        new OpcodeInfo("lxor", false, 2, false),                   // 0x83
        new OpcodeInfo("iinc", true, 2, false),                    // 0x84
        new OpcodeInfo("i2l", false, 2, false),                    // 0x85
        new OpcodeInfo("i2f", false, 2, false),                    // 0x86
        new OpcodeInfo("i2d", false, 2, false),                    // 0x87
        new OpcodeInfo("l2i", false, 2, false),                    // 0x88
        new OpcodeInfo("l2f", false, 2, false),                    // 0x89
        new OpcodeInfo("l2d", false, 2, false),                    // 0x8a
        new OpcodeInfo("f2i", false, 2, false),                    // 0x8b
        new OpcodeInfo("f2l", false, 2, false),                    // 0x8c
        new OpcodeInfo("f2d", false, 2, false),                    // 0x8d
        new OpcodeInfo("d2i", false, 2, false),                    // 0x8e
        new OpcodeInfo("d2l", false, 2, false),                    // 0x8f
        new OpcodeInfo("d2f", false, 2, false),                    // 0x90
        new OpcodeInfo("i2b", true, 1, true),                      // 0x91
        new OpcodeInfo("i2c", false, 2, false),                    // 0x92
        new OpcodeInfo("i2s", true, 1, true),                      // 0x93
        new OpcodeInfo("lcmp", false, 2, false),                   // 0x94
        new OpcodeInfo("fcmpl", false, 2, false),                  // 0x95
        new OpcodeInfo("fcmpg", false, 2, false),                  // 0x96
        new OpcodeInfo("dcmpl", false, 2, false),                  // 0x97
        new OpcodeInfo("dcmpg", false, 2, false),                  // 0x98
        new OpcodeInfo("ifeq", true, 1, true),                     // 0x99
        new OpcodeInfo("ifne", true, 1, true),                     // 0x9a
        new OpcodeInfo("iflt", true, 1, true),                     // 0x9b
        new OpcodeInfo("ifge", true, 1, true),                     // 0x9c
        new OpcodeInfo("ifgt", true, 1, true),                     // 0x9d
        new OpcodeInfo("ifle", true, 1, true),                     // 0x9e
        new OpcodeInfo("if_icmpeq", true, 1, true),                // 0x9f
        new OpcodeInfo("if_icmpne", true, 1, true),                // 0xa0
        new OpcodeInfo("if_icmplt", true, 1, true),                // 0xa1
        new OpcodeInfo("if_icmpge", true, 1, true),                // 0xa2
        new OpcodeInfo("if_icmpgt", true, 1, true),                // 0xa3
        new OpcodeInfo("if_icmple", true, 1, true),                // 0xa4
        new OpcodeInfo("if_acmpeq", true, 1, true),                // 0xa5
        new OpcodeInfo("if_acmpne", true, 1, true),                // 0xa6
        new OpcodeInfo("goto", true, 1, true),                     // 0xa7
        new OpcodeInfo("jsr", true, 2, true),                      // 0xa8
        new OpcodeInfo("ret", true, 2, true),                      // 0xa9
        new OpcodeInfo("tableswitch", true, 2, true),              // 0xaa
        new OpcodeInfo("lookupswitch", true, 2, true),             // 0xab
        new OpcodeInfo("ireturn", true, 2, true),                  // 0xac
        new OpcodeInfo("lreturn", false, 2, false),                // 0xad
        new OpcodeInfo("freturn", false, 2, false),                // 0xae
        new OpcodeInfo("dreturn", false, 2, false),                // 0xaf
        new OpcodeInfo("areturn", true, 2, true),                  // 0xb0
        new OpcodeInfo("return", true, 0, true),                   // 0xb1
        new OpcodeInfo("getstatic", true, 0, true),                // 0xb2
        new OpcodeInfo("putstatic", true, 0, true),                // 0xb3
        new OpcodeInfo("getfield", true, 2, true),                 // 0xb4
        new OpcodeInfo("putfield", true, 2, true),                 // 0xb5
        new OpcodeInfo("invokevirtual", true, 2, true),            // 0xb6
        new OpcodeInfo("invokespecial", true, 2, true),            // 0xb7
        new OpcodeInfo("invokestatic", true, 2, true),             // 0xb8
        new OpcodeInfo("invokeinterface", true, 2, true),          // 0xb9
        new OpcodeInfo("xxxunusedxxx", true, 1, true),             // 0xba
        new OpcodeInfo("new", true, 2, true),                      // 0xbb
        new OpcodeInfo("newarray", true, 0, true),                 // 0xbc
        new OpcodeInfo("anewarray", true, 2, true),                // 0xbd
        new OpcodeInfo("arraylength", true, 1, true),              // 0xbe
        new OpcodeInfo("athrow", true, 2, true),                   // 0xbf
        new OpcodeInfo("checkcast", true, 2, true),                // 0xc0
        new OpcodeInfo("instanceof", true, 2, true),               // 0xc1
        new OpcodeInfo("monitorenter", false, 2, false),           // 0xc2
        new OpcodeInfo("monitorexit", false, 2, false),            // 0xc3
        new OpcodeInfo("wide", true, 2, false),                    // 0xc4
        new OpcodeInfo("multianewarray", false, 2, false),         // 0xc5
        new OpcodeInfo("ifnull", true, 1, true),                   // 0xc6
        new OpcodeInfo("ifnonnull", true, 1, true),                // 0xc7
        new OpcodeInfo("goto_w", false, 1, false),                 // 0xc8
        new OpcodeInfo("jsr_w", false, 2, false)                   // 0xc9
    };

    /**
     * Returns the entry's narrow flag without looking at its slot count. Example: iadd (0x60)
     * gives true and ladd (0x61) gives false, while jsr (0xa8) gives true although its slot count
     * is 2. The argument must be the unsigned opcode, 0 to 0xc9. A byte read as signed, such as
     * invokevirtual 0xb6 arriving as -74, or any value above 0xc9, throws
     * ArrayIndexOutOfBoundsException instead of returning false.
     */
    public static boolean
    isAlwaysSupported(int opcode) {
        // The flag is false for every long, float and double opcode in the table. It is also false
        // for ldc, ldc_w, caload, castore, i2c, monitorenter, monitorexit, multianewarray, goto_w
        // and jsr_w, and true for all other entries, including wide and iinc.
        return opcodeTable[opcode].isNarrow();
    }


    /**
     * True exactly when the slot count is 1, false for 0 and 2. Example: iadd (0x60) has count 1
     * and returns true, while bipush (0x10, count 0) and ladd (0x61, count 2) both return false.
     * Count 1 is held by nop, pop, pop2, swap, the dup_x and dup2 forms (plain dup has 0), the int
     * arithmetic, negate, shift and logic opcodes, i2b, i2s, every conditional branch, goto,
     * goto_w, arraylength and xxxunusedxxx (0xba). The same index range as isAlwaysSupported
     * applies.
     */
    public static boolean
    isClinitUnreasonable(int opcode) {
        if(opcodeTable[opcode].getSlots() == 1) return true;
        return false;
    }

    /**
     * True exactly when the slot count is 2. Example: ladd (0x61) and invokevirtual (0xb6) return
     * true, while bipush (0x10, count 0) and iadd (0x60, count 1) return false. Count 2 covers
     * every long, float and double opcode, every local-variable load and store, every array load,
     * aastore, castore, getfield, putfield, the invoke opcodes and every typed return. iastore,
     * bastore, sastore, getstatic, putstatic and plain return have count 0.
     */
    public static boolean
    isClinitUnsupported(int opcode) {
        // Slot count 0, which makes both clinit methods return false, is held only by aconst_null,
        // the iconst opcodes, bipush, sipush, ldc, ldc_w, dup, iastore, bastore, sastore, return,
        // getstatic, putstatic and newarray.
        if(opcodeTable[opcode].getSlots() == 2) return true;
        return false;
    }

}
