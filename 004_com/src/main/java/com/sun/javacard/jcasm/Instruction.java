package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * One card VM bytecode: its opcode and operands. The table below gives, for each opcode, the
 * mnemonic (the same text as the ParserConstants token) and the operands it takes.
 */
public class Instruction {

  /**
   * Opcode 0 upwards, one entry per opcode: the mnemonic, then after a colon one letter per
   * operand. b byte, B unsigned byte, s short, i int, l local index, a array type, c one-byte and
   * C two-byte constant pool index, X a two-byte constant pool index when the array type before it
   * is 0 or 14 (else an unsigned short), j one-byte and J two-byte branch; T and t are the short
   * and int table switches, K and k the short and int lookup switches.
   */
  private static final String[] TABLE = {
    "nop:", "aconst_null:", "sconst_m1:", "sconst_0:", "sconst_1:", "sconst_2:", "sconst_3:",
    "sconst_4:", "sconst_5:", "iconst_m1:", "iconst_0:", "iconst_1:", "iconst_2:", "iconst_3:",
    "iconst_4:", "iconst_5:", "bspush:b", "sspush:s", "bipush:b", "sipush:s", "iipush:i",
    "aload:l", "sload:l", "iload:l", "aload_0:", "aload_1:", "aload_2:", "aload_3:", "sload_0:",
    "sload_1:", "sload_2:", "sload_3:", "iload_0:", "iload_1:", "iload_2:", "iload_3:",
    "aaload:", "baload:", "saload:", "iaload:", "astore:l", "sstore:l", "istore:l", "astore_0:",
    "astore_1:", "astore_2:", "astore_3:", "sstore_0:", "sstore_1:", "sstore_2:", "sstore_3:",
    "istore_0:", "istore_1:", "istore_2:", "istore_3:", "aastore:", "bastore:", "sastore:",
    "iastore:", "pop:", "pop2:", "dup:", "dup2:", "dup_x:B", "swap_x:B", "sadd:", "iadd:",
    "ssub:", "isub:", "smul:", "imul:", "sdiv:", "idiv:", "srem:", "irem:", "sneg:", "ineg:",
    "sshl:", "ishl:", "sshr:", "ishr:", "sushr:", "iushr:", "sand:", "iand:", "sor:", "ior:",
    "sxor:", "ixor:", "sinc:lb", "iinc:lb", "s2b:", "s2i:", "i2b:", "i2s:", "icmp:", "ifeq:j",
    "ifne:j", "iflt:j", "ifge:j", "ifgt:j", "ifle:j", "ifnull:j", "ifnonnull:j", "if_acmpeq:j",
    "if_acmpne:j", "if_scmpeq:j", "if_scmpne:j", "if_scmplt:j", "if_scmpge:j", "if_scmpgt:j",
    "if_scmple:j", "goto:j", "jsr:J", "ret:l", "stableswitch:T", "itableswitch:t",
    "slookupswitch:K", "ilookupswitch:k", "areturn:", "sreturn:", "ireturn:", "return:",
    "getstatic_a:C", "getstatic_b:C", "getstatic_s:C", "getstatic_i:C", "putstatic_a:C",
    "putstatic_b:C", "putstatic_s:C", "putstatic_i:C", "getfield_a:c", "getfield_b:c",
    "getfield_s:c", "getfield_i:c", "putfield_a:c", "putfield_b:c", "putfield_s:c",
    "putfield_i:c", "invokevirtual:C", "invokespecial:C", "invokestatic:C",
    "invokeinterface:BCB", "new:C", "newarray:a", "anewarray:C", "arraylength:", "athrow:",
    "checkcast:aX", "instanceof:aX", "sinc_w:ls", "iinc_w:ls", "ifeq_w:J", "ifne_w:J",
    "iflt_w:J", "ifge_w:J", "ifgt_w:J", "ifle_w:J", "ifnull_w:J", "ifnonnull_w:J",
    "if_acmpeq_w:J", "if_acmpne_w:J", "if_scmpeq_w:J", "if_scmpne_w:J", "if_scmplt_w:J",
    "if_scmpge_w:J", "if_scmpgt_w:J", "if_scmple_w:J", "goto_w:J", "getfield_a_w:C",
    "getfield_b_w:C", "getfield_s_w:C", "getfield_i_w:C", "getfield_a_this:c",
    "getfield_b_this:c", "getfield_s_this:c", "getfield_i_this:c", "putfield_a_w:C",
    "putfield_b_w:C", "putfield_s_w:C", "putfield_i_w:C", "putfield_a_this:c",
    "putfield_b_this:c", "putfield_s_this:c", "putfield_i_this:c"
  };

  /**
   * Sized 256 so that any opcode masked with 0xff is in range. Slots with no entry stay null.
   */
  private static final String[] MNEMONICS = new String[256];
  private static final String[] FORMATS = new String[256];
  private static final Map<String, Integer> OPCODES = new HashMap<String, Integer>();

  static {
    // A TABLE position is the opcode, e.g. "icmp:" at 95, so inserting or removing an entry shifts
    // every later opcode.
    for (int op = 0; op < TABLE.length; op++) {
      define(op, TABLE[op]);
    }
    // 0xfe and 0xff lie outside TABLE's run from 0, so they are defined on their own.
    define(0xfe, "impdep1:");
    define(0xff, "impdep2:");
  }

  private static void define(int opcode, String entry) {
    // Every entry needs a colon. Without one, indexOf gives -1, substring throws, and class
    // initialization fails.
    int colon = entry.indexOf(':');
    MNEMONICS[opcode] = entry.substring(0, colon);
    FORMATS[opcode] = entry.substring(colon + 1);
    // A repeated mnemonic would map to the later opcode.
    OPCODES.put(MNEMONICS[opcode], opcode);
  }

  /** Source line and column of the mnemonic, when read from a .jca file. */
  public int lineNumber;
  public int column;

  protected int opcode;
  protected Vector<Operand> operands = new Vector<Operand>();

  public Instruction(int opcode) {
    this.opcode = opcode;
  }

  /**
   * A copy with its own operand list; the operands themselves are shared.
   */
  public Instruction(Instruction ins) {
    // Later adds to either list leave the other alone, but the Operand objects are shared.
    // methodFixup on the copy also changes the original's operands.
    this.opcode = ins.opcode;
    this.lineNumber = ins.lineNumber;
    this.column = ins.column;
    this.operands.addAll(ins.operands);
  }

  public int getOpcode() {
    return opcode;
  }

  /** The lower-case mnemonic, or null for an opcode the card VM does not define. */
  public String getMnemonic() {
    return getMnemonic(opcode);
  }

  /** The lower-case mnemonic of an opcode, or null for one the card VM does not define. */
  public static String getMnemonic(int opcode) {
    // The mask turns a signed byte into its opcode, e.g. (byte) 0xfe, which is -2, reads slot
    // 0xfe.
    return MNEMONICS[opcode & 0xff];
  }

  public void addOperand(Operand operand) {
    operands.addElement(operand);
  }

  public Enumeration<Operand> operandElements() {
    return operands.elements();
  }

  public Enumeration<Operand> elements() {
    return operands.elements();
  }

  /** Bytes taken in the method: the opcode and each operand. */
  public int size() {
    int size = 1;
    for (Operand operand : operands) {
      size += operand.size();
    }
    return size;
  }

  /** Turns label operands into offsets from relPc, the address of this instruction. */
  protected void methodFixup(Hashtable<String, Integer> symtab, int relPc) {
    // relPc is passed unchanged to every operand, so offsets count from the opcode, not from the
    // operand.
    for (Operand operand : operands) {
      operand.methodFixup(symtab, relPc);
    }
  }

  /** The opcode of a mnemonic (any case), or -1 if there is none. */
  static int getOpcode(String mnemonic) {
    // Lower-cased first because every TABLE mnemonic is lower case, e.g. "SADD" finds 65.
    Integer op = OPCODES.get(mnemonic.toLowerCase());
    return op == null ? -1 : op.intValue();
  }

  /** The operand letters of an opcode, as described at TABLE. */
  static String getOperandFormat(int opcode) {
    return FORMATS[opcode & 0xff];
  }

  public String toString() {
    // Needs a defined opcode: for one with no mnemonic, new StringBuffer(null) throws
    // NullPointerException.
    StringBuffer sb = new StringBuffer(getMnemonic());
    for (Operand operand : operands) {
      sb.append(" " + operand);
    }
    return sb.toString();
  }
}
