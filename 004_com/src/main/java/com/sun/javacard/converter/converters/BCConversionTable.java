/*
 * Classifies each JVM opcode by the kind of converter that handles it and by two boolean flags per
 * opcode, one of which isJCSupported reports. The byte constants name the converter kinds, and
 * bc_details holds one BCConversionTableEntry per opcode in JVM instruction-set order, so an
 * opcode value is used directly as the array index. getConverterType and isJCSupported read the
 * same static table, which is built once when the class is initialized, so no setup call is needed
 * before either lookup. Nothing here changes after that, and every member is static.
 */
package com.sun.javacard.converter.converters;

/**
 * Declares no instance fields or instance methods, so all use goes through the static constants,
 * the static table and the two static lookups.
 */
public class BCConversionTable {
    /**
     * Negative marker for opcodes that no converter category handles. It is kept outside the 0 to
     * 14 range used by the other categories. In the table it covers every long, float and double
     * opcode, the monitor opcodes, multianewarray, goto_w, caload, castore, i2c and the unused
     * slot at position 186.
     */
    public final static byte NULL_CONVERTER = -1;
    /**
     * Category for int arithmetic and bitwise opcodes: iadd, isub, imul, idiv, irem, ineg, ishl,
     * ishr, iushr, iand, ior and ixor. Their long, float and double forms map to NULL_CONVERTER
     * instead.
     */
    public final static byte ARITHMETIC_CONVERTER = 0;
    /**
     * Category for array access and creation: the int, byte, short and reference array loads and
     * stores, plus newarray, anewarray and arraylength. The char, long, float and double array
     * loads and stores are not in this category.
     */
    public final static byte ARRAY_CONVERTER = 1;
    /**
     * Category for opcodes that take a class reference operand: new, checkcast and instanceof.
     */
    public final static byte CLASS_REF_CONVERTER = 2;
    /**
     * Category for the four invoke opcodes: invokevirtual, invokespecial, invokestatic and
     * invokeinterface.
     */
    public final static byte METHOD_REF_CONVERTER = 3;
    /**
     * Category for getstatic, putstatic, getfield and putfield.
     */
    public final static byte FIELD_REF_CONVERTER = 4;
    /**
     * Category for constant pushes: iconst_m1 through iconst_5, aconst_null, bipush, sipush, ldc
     * and ldc_w. nop is also filed here. ldc2_w is excluded.
     */
    public final static byte LOAD_CONST_CONVERTER = 5;
    /**
     * Category for int and reference local loads, both the indexed forms and the _0 to _3 forms.
     */
    public final static byte LOAD_CONVERTER = 6;
    /**
     * Category for int and reference local stores, both the indexed forms and the _0 to _3 forms.
     */
    public final static byte STORE_CONVERTER = 7;
    /**
     * Category for the conditional branches ifeq through if_acmpne, ifnull and ifnonnull, and for
     * goto. goto_w maps to NULL_CONVERTER instead.
     */
    public final static byte BRANCH_CONVERTER = 8;
    /**
     * Category shared by iinc and wide. Both rows have their second flag set to false.
     */
    public final static byte INCREMENT_CONVERTER = 9;
    /**
     * Category for ireturn, areturn and the plain return. lreturn, freturn and dreturn map to
     * NULL_CONVERTER.
     */
    public final static byte RETURN_CONVERTER = 10;
    /**
     * Category for the operand-stack opcodes pop, pop2, dup, dup_x1, dup_x2, dup2, dup2_x1,
     * dup2_x2 and swap.
     */
    public final static byte STACK_CONVERTER = 11;
    /**
     * Category for tableswitch and lookupswitch.
     */
    public final static byte SWITCH_CONVERTER = 12;
    /**
     * Category for the narrowing casts i2b and i2s only. Every other x2y opcode, i2c included,
     * maps to NULL_CONVERTER.
     */
    public final static byte TYPE_CONVERSION_CONVERTER = 13;
    /**
     * Category for athrow, jsr, ret and jsr_w. The jsr_w row has both flags false, unlike the
     * other three.
     */
    public final static byte EXCEPTION_CONVERTER = 14;

    /**
     * Each row's position equals its JVM opcode value. The rows run from nop at 0 to jsr_w at 201,
     * so the table has 202 entries. The slot named xxxunusedxxx keeps position 186 filled, so
     * invokeinterface stays at 185 and new lands at 187. Inserting, removing or reordering a row
     * shifts every later opcode onto the wrong entry. Each row gives a mnemonic, one of the
     * category constants and two booleans. Rows with NULL_CONVERTER have both booleans false,
     * except position 186. Most other rows have both true; ldc, ldc_w, iload, iinc and wide have
     * the second one false.
     */
    static public final BCConversionTableEntry[] bc_details = {

	new BCConversionTableEntry(
				   "nop",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "aconst_null",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_m1",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_0",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_1",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_2",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_3",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_4",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iconst_5",
				   LOAD_CONST_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "lconst_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lconst_1",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "fconst_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fconst_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fconst_2",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "dconst_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dconst_1",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "bipush",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "sipush",
				   LOAD_CONST_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ldc",
				   LOAD_CONST_CONVERTER, true, false),
	new BCConversionTableEntry(
				   "ldc_w",
				   LOAD_CONST_CONVERTER, true, false),
	new BCConversionTableEntry(
				   "ldc2_w",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "iload",
				   LOAD_CONVERTER, true, false),
	new BCConversionTableEntry(
				   "lload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "aload",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iload_0",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iload_1",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iload_2",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iload_3",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lload_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lload_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lload_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lload_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fload_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fload_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fload_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fload_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dload_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dload_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dload_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dload_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "aload_0",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "aload_1",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "aload_2",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "aload_3",
				   LOAD_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iaload",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "laload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "faload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "daload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "aaload",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "baload",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "caload",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "saload",
				   ARRAY_CONVERTER , true, true),

	new BCConversionTableEntry(
				   "istore",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lstore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fstore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dstore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "astore",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "istore_0",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "istore_1",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "istore_2",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "istore_3",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lstore_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lstore_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lstore_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "lstore_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fstore_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fstore_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fstore_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fstore_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dstore_0",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dstore_1",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dstore_2",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dstore_3",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "astore_0",
				   STORE_CONVERTER, true, true),
		new BCConversionTableEntry(
				   "astore_1",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "astore_2",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "astore_3",
				   STORE_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iastore",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "lastore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fastore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dastore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "aastore",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "bastore",
				   ARRAY_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "castore",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "sastore",
				   ARRAY_CONVERTER , true, true),

	new BCConversionTableEntry(
				   "pop",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "pop2",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup_x1",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup_x2",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup2",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup2_x1",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "dup2_x2",
				   STACK_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "swap",
				   STACK_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "iadd",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ladd",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fadd",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dadd",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "isub",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lsub",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fsub",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dsub",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "imul",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lmul",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fmul",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dmul",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "idiv",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ldiv",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fdiv",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ddiv",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "irem",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lrem",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "frem",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "drem",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ineg",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lneg",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fneg",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dneg",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ishl",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lshl",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ishr",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lshr",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "iushr",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lushr",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "iand",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "land",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ior",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lor",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ixor",
				   ARITHMETIC_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lxor",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "iinc",
				   INCREMENT_CONVERTER, true, false),

	new BCConversionTableEntry(
				   "i2l",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "i2f",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "i2d",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "l2i",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "l2f",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "l2d",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "f2i",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "f2l",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "f2d",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "d2i",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "d2l",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "d2f",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "i2b",
				   TYPE_CONVERSION_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "i2c",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "i2s",
				   TYPE_CONVERSION_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "lcmp",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fcmpl",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "fcmpg",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dcmpl",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dcmpg",
				   NULL_CONVERTER, false, false),

	new BCConversionTableEntry(
				   "ifeq",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ifne",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "iflt",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ifge",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ifgt",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ifle",
				   BRANCH_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "if_icmpeq",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_icmpne",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_icmplt",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_icmpge",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_icmpgt",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_icmple",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_acmpeq",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "if_acmpne",
				   BRANCH_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "goto",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "jsr",
				   EXCEPTION_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ret",
				   EXCEPTION_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "tableswitch",
				   SWITCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lookupswitch",
				   SWITCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ireturn",
				   RETURN_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "lreturn",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "freturn",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "dreturn",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "areturn",
				   RETURN_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "return",
				   RETURN_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "getstatic",
				   FIELD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "putstatic",
				   FIELD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "getfield",
				   FIELD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "putfield",
				   FIELD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "invokevirtual",
				   METHOD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "invokespecial",
				   METHOD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "invokestatic",
				   METHOD_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "invokeinterface",
				   METHOD_REF_CONVERTER, true, true),

	new BCConversionTableEntry(
				   "xxxunusedxxx",
				   NULL_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "new",
				   CLASS_REF_CONVERTER , true, true),
	new BCConversionTableEntry(
				   "newarray",
				   ARRAY_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "anewarray",
				   ARRAY_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "arraylength",
				   ARRAY_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "athrow",
				   EXCEPTION_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "checkcast",
				   CLASS_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "instanceof",
				   CLASS_REF_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "monitorenter",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "monitorexit",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "wide",
				   INCREMENT_CONVERTER, true, false),
	new BCConversionTableEntry(
				   "multianewarray",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "ifnull",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "ifnonnull",
				   BRANCH_CONVERTER, true, true),
	new BCConversionTableEntry(
				   "goto_w",
				   NULL_CONVERTER, false, false),
	new BCConversionTableEntry(
				   "jsr_w",
				   EXCEPTION_CONVERTER, false, false)
    };

    /**
     * Indexes bc_details by the opcode and returns the stored category, which is one of the
     * constants declared above. For example, 0x60 (96) is iadd and yields ARITHMETIC_CONVERTER
     * (0), and 0x61 (97) is ladd and yields NULL_CONVERTER (-1). The opcode must be an unsigned
     * value from 0 to 201. Anything outside that range, such as 202 or a negative number, throws
     * ArrayIndexOutOfBoundsException. A bytecode byte read as a signed Java byte, such as
     * (byte)0x84, is -124, so it must be masked with 0xFF to get 132 (iinc) before it is passed
     * in.
     */
    public static int getConverterType(int opcode) {
	// Widens the entry's result to int, so callers get -1 for NULL_CONVERTER rather than a byte
	// they must sign-extend themselves.
	return bc_details[opcode].getConverterType();
    }

    /**
     * Looks up the same row as getConverterType and returns that entry's flag. It has the same 0
     * to 201 range rule and the same need to mask a signed byte. Every row whose two booleans are
     * both false returns false, whichever of the two flags the entry reports. This covers all
     * long, float and double opcodes, the monitor opcodes and jsr_w (201). For example, 0x15 (21)
     * is iload and 0x84 (132) is iinc; both have the first flag true and the second false, so the
     * answer for them depends on which of the two flags the entry reports.
     */
    public static boolean isJCSupported(int opcode) {
	// Reads only the entry and never the category, so an opcode with a non-NULL category can still
	// answer false, as jsr_w does, and position 186 answers with its own flag despite having
	// NULL_CONVERTER.
	return bc_details[opcode].isJCSupported();
    }
}
