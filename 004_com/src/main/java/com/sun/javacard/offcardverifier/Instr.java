package com.sun.javacard.offcardverifier;

import com.sun.javacard.jcfile.instructions.JcByteCode;

/**
 * One decoded instruction of a method's bytecode. The operands are kept in arg, arg2 and arg3:
 * <ul>
 * <li>push constants (bspush, sspush, bipush, sipush, iipush): arg is the value;
 * <li>loads and stores, ret: arg is the local index (also for the _0.._3 forms);
 * <li>sinc, iinc and their wide forms: arg is the index, arg2 the constant;
 * <li>dup_x and swap_x: arg is m (high nibble), arg2 is n (low nibble);
 * <li>branches, jsr: arg is the offset relative to this instruction;
 * <li>field accesses, invokes, new, anewarray: arg is the constant pool index;
 * <li>invokeinterface: arg is the constant pool index, arg2 the method token, arg3 nargs;
 * <li>newarray: arg is the array type; checkcast and instanceof: arg is the array type, arg2 the
 * constant pool index.
 * </ul>
 * Table and lookup switches are decoded into InstrTableSwitch and InstrLookupSwitch.
 */
public class Instr {

    public int opcode;
    public int arg;
    public int arg2;
    public int arg3;

    /** The exception handlers that cover this instruction, innermost first. */
    ExnHandler handler;

    public Instr(int op) {
        // Operands start at 0; instrAt fills them in.
        opcode = op;
    }

    /** Number of bytes of this instruction, opcode included. */
    public int length() {
        // LENGTH gives 0 for the four switches. Anything stepping through code by length() needs
        // InstrTableSwitch and InstrLookupSwitch to give their real size.
        return LENGTH[opcode];
    }

    /** True for a branch (or jsr) to an earlier instruction. */
    boolean isBackwardBranch() {
        // 96..113 are the short ifs, goto and jsr; 152..168 are the wide forms. Only these keep a
        // relative offset in arg, so arg < 0 means a target before this pc.
        return ((opcode >= 96 && opcode <= 113) || (opcode >= 152 && opcode <= 168)) && arg < 0;
    }

    /**
     * Decodes the instructions of codeLen bytes starting at start. The result is indexed by pc:
     * each instruction stands at the offset of its opcode, the other entries are null.
     */
    public static Instr[] instrsBetween(Safeptr start, int codeLen) {
        // Sized in bytes, not instructions. An sspush at 0 (3 bytes) puts the next instruction at
        // code[3] and leaves code[1] and code[2] null.
        Instr[] code = new Instr[codeLen];
        for (int pc = 0; pc < codeLen;) {
            Instr i = instrAt(start.offset(pc));
            code[pc] = i;
            pc += i.length();
        }
        return code;
    }

    /** Decodes the instruction at p, without moving p. */
    public static Instr instrAt(Safeptr p) {
        int op = p.u1(0);
        // Only opcodes 0..184 have a table entry; any higher byte is rejected before decoding.
        if (op >= LENGTH.length || LENGTH[op] < 0) {
            throw new VerifierError("Instr.1", op);
        }
        switch (op) {
        case 115:
        case 116: {
            InstrTableSwitch ts = new InstrTableSwitch(op);
            ts.dfl = p.s2(1);
            // 115 has 16-bit bounds and 116 has 32-bit ones; the jump offsets are 16-bit in both.
            int w = (op == 115) ? 2 : 4;
            ts.low = (w == 2) ? p.s2(3) : p.s4(3);
            ts.high = (w == 2) ? p.s2(3 + w) : p.s4(3 + w);
            // The difference is taken in long, so low = -2^31 with high = 2^31-1 cannot overflow.
            // More than 65536 cases is refused before the array is sized.
            if (ts.high < ts.low || (long) ts.high - ts.low >= 0x10000) {
                throw new VerifierError("Checkcode.7");
            }
            ts.offsets = new int[ts.high - ts.low + 1];
            for (int i = 0; i < ts.offsets.length; i++) {
                // Offsets follow the 2-byte default and the two bounds, so they start at 3 + 2*w:
                // 7 for the short form, 11 for the int form.
                ts.offsets[i] = p.s2(3 + 2 * w + 2 * i);
            }
            return ts;
        }
        case 117:
        case 118: {
            InstrLookupSwitch ls = new InstrLookupSwitch(op);
            int w = (op == 117) ? 2 : 4;
            ls.dfl = p.s2(1);
            // The case count is unsigned 16-bit, so there can be up to 65535 pairs.
            ls.ncases = p.u2(3);
            ls.keys = new int[ls.ncases];
            ls.offsets = new int[ls.ncases];
            for (int i = 0; i < ls.ncases; i++) {
                // Each pair is a w-byte key, then a 2-byte offset. For the short form the pairs
                // start at 5, 9, 13 and so on.
                int pair = 5 + (w + 2) * i;
                ls.keys[i] = (w == 2) ? p.s2(pair) : p.s4(pair);
                ls.offsets[i] = p.s2(pair + w);
            }
            return ls;
        }
        default:
            break;
        }
        // Every opcode left has a fixed length; only its operands differ.
        Instr i = new Instr(op);
        switch (op) {
        case 16: case 18: case 96: case 97: case 98: case 99: case 100: case 101: case 102:
        case 103: case 104: case 105: case 106: case 107: case 108: case 109: case 110:
        case 111: case 112:
            // Signed one-byte operand: bspush, bipush and the short branches, whose offset is
            // relative to this instruction.
            i.arg = p.s1(1);
            break;
        case 17: case 19: case 113: case 152: case 153: case 154: case 155: case 156: case 157:
        case 158: case 159: case 160: case 161: case 162: case 163: case 164: case 165:
        case 166: case 167: case 168:
            // Signed two-byte operand: sspush, sipush, jsr and the wide branches.
            i.arg = p.s2(1);
            break;
        case 20:
            // iipush carries a full 4-byte int.
            i.arg = p.s4(1);
            break;
        case 21: case 22: case 23: case 40: case 41: case 42: case 114: case 144:
        case 131: case 132: case 133: case 134: case 135: case 136: case 137: case 138:
        case 173: case 174: case 175: case 176: case 181: case 182: case 183: case 184:
            // Unsigned one byte: the local index of loads, stores and ret, newarray's array type,
            // and the one-byte pool index of the short field forms.
            i.arg = p.u1(1);
            break;
        case 24: case 25: case 26: case 27:
            // These forms carry the index in the opcode itself: opcode 26 gives arg 2.
            i.arg = op - 24;
            break;
        case 28: case 29: case 30: case 31:
            i.arg = op - 28;
            break;
        case 32: case 33: case 34: case 35:
            i.arg = op - 32;
            break;
        case 43: case 44: case 45: case 46:
            i.arg = op - 43;
            break;
        case 47: case 48: case 49: case 50:
            i.arg = op - 47;
            break;
        case 51: case 52: case 53: case 54:
            i.arg = op - 51;
            break;
        case 63: case 64:
            // High nibble is m and low nibble is n, so a byte 0x21 gives m = 2, n = 1.
            i.arg = p.u1(1) >> 4;
            i.arg2 = p.u1(1) & 0xf;
            break;
        case 89: case 90:
            i.arg = p.u1(1);
            // Unsigned index, then a signed one-byte constant.
            i.arg2 = p.s1(2);
            break;
        case 150: case 151:
            i.arg = p.u1(1);
            // The wide forms widen the constant to a signed 16-bit value.
            i.arg2 = p.s2(2);
            break;
        case 123: case 124: case 125: case 126: case 127: case 128: case 129: case 130:
        case 139: case 140: case 141: case 143: case 145:
        case 169: case 170: case 171: case 172: case 177: case 178: case 179: case 180:
            // Unsigned 16-bit constant pool index.
            i.arg = p.u2(1);
            break;
        case 142:
            // nargs comes first in the bytes, then the pool index, then the method token. The
            // fields follow the class doc, not the byte order.
            i.arg3 = p.u1(1);
            i.arg = p.u2(2);
            i.arg2 = p.u1(4);
            break;
        case 148: case 149:
            // checkcast and instanceof: the array type byte, then the pool index.
            i.arg = p.u1(1);
            i.arg2 = p.u2(2);
            break;
        default:
            // Opcodes without operands keep arg, arg2 and arg3 at 0.
            break;
        }
        return i;
    }

    /**
     * Length of each instruction by opcode; -1 for opcodes that are not defined, 0 for the
     * switches, whose length depends on their operands.
     */
    private static final int[] LENGTH = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,     //   0.. 15 nop .. iconst_5
        2, 3, 2, 3, 5,                                      //  16.. 20 bspush .. iipush
        2, 2, 2,                                            //  21.. 23 aload, sload, iload
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,                 //  24.. 35 xload_n
        1, 1, 1, 1,                                         //  36.. 39 xaload
        2, 2, 2,                                            //  40.. 42 astore, sstore, istore
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,                 //  43.. 54 xstore_n
        1, 1, 1, 1, 1, 1, 1, 1,                             //  55.. 62 xastore, pop .. dup2
        2, 2,                                               //  63.. 64 dup_x, swap_x
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,     //  65.. 80 arithmetic
        1, 1, 1, 1, 1, 1, 1, 1,                             //  81.. 88 arithmetic
        3, 3,                                               //  89.. 90 sinc, iinc
        1, 1, 1, 1, 1,                                      //  91.. 95 conversions, icmp
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,  //  96..112 if.., goto
        3, 2,                                               // 113..114 jsr, ret
        0, 0, 0, 0,                                         // 115..118 switches
        1, 1, 1, 1,                                         // 119..122 returns
        3, 3, 3, 3, 3, 3, 3, 3,                             // 123..130 getstatic, putstatic
        2, 2, 2, 2, 2, 2, 2, 2,                             // 131..138 getfield, putfield
        3, 3, 3, 5, 3, 2, 3, 1, 1, 4, 4,                    // 139..149 invoke .. instanceof
        4, 4,                                               // 150..151 sinc_w, iinc_w
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,  // 152..168 if.._w, goto_w
        3, 3, 3, 3, 2, 2, 2, 2,                             // 169..176 getfield_w, _this
        3, 3, 3, 3, 2, 2, 2, 2,                             // 177..184 putfield_w, _this
    };

    /** True for the instructions that use the int type. */
    static final boolean[] instrInt = new boolean[256];

    /** Mnemonic of each opcode, for traces. */
    static final String[] instrName = new String[256];

    static {
        // Blanks at both ends let contains match whole names only, so " iload " cannot match
        // inside " iload_0 ".
        String ints =
            " iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 bipush sipush iipush"
            + " iload iload_0 iload_1 iload_2 iload_3 iaload istore istore_0 istore_1 istore_2"
            + " istore_3 iastore iadd isub imul idiv irem ineg ishl ishr iushr iand ior ixor iinc"
            + " s2i i2b i2s icmp itableswitch ilookupswitch ireturn getstatic_i putstatic_i"
            + " getfield_i putfield_i iinc_w getfield_i_w getfield_i_this putfield_i_w"
            + " putfield_i_this ";
        for (int op = 0; op < 256; op++) {
            String name = JcByteCode.getMnemonic(op);
            // Undefined opcodes still get a name, so traces never print null.
            instrName[op] = name != null ? name : "opcode_" + op;
            instrInt[op] = ints.contains(" " + instrName[op] + " ");
        }
    }
}
