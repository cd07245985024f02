package com.sun.javacard.components.caputils.instructions;

import com.sun.javacard.offcardverifier.Instr;
import com.sun.javacard.offcardverifier.InstrLookupSwitch;
import com.sun.javacard.offcardverifier.InstrTableSwitch;

import java.util.Vector;

/**
 * JCControlInstr class, which handles control instructions from JC to Java.
 * Case labels are JC opcodes; JavaInstruction opcodes are Java bytecode values.
 */
public class JCControlInstr extends Instruction {
    private byte[] args;

    /**
     * Constructor for JCControlInstr
     *
     * @param jc         JCByteCode instruction
     * @param jcInstrVec JCByteCode instructions
     */
    public JCControlInstr(Instr jc, Vector<Instruction> jcInstrVec) {
        super(jc);
        int opc = 0;
        switch (jc.opcode) {
            // Nothing is emitted for this opcode, so it adds no bytes to the Java code.
            case 95:
                return;
            case 96:
            // The short-offset and wide-offset forms of a branch both turn into one Java branch
            // that has a 16-bit offset.
            case 152:
                opc = 153;  // ifeq
                break;
            case 97:
            case 153:
                opc = 154;  // ifne
                break;
            case 98:
            case 154:
                opc = 155;  // iflt
                break;
            case 99:
            case 155:
                opc = 156;  // ifge
                break;
            case 100:
            case 156:
                opc = 157;  // ifgt
                break;
            case 101:
            case 157:
                opc = 158;  // ifle
                break;
            case 102:
            case 158:
                opc = 198;  // ifnull
                break;
            case 103:
            case 159:
                opc = 199;  // ifnonnull
                break;
            case 104:
            case 160:
                opc = 165;  // if_acmpeq
                break;
            case 105:
            case 161:
                opc = 166;  // if_acmpne
                break;
            case 106:
            case 162:
                opc = 159;  // if_icmpeq
                break;
            case 107:
            case 163:
                opc = 160;  // if_icmpne
                break;
            case 108:
            case 164:
                opc = 161;  // if_icmplt
                break;
            case 109:
            case 165:
                opc = 162;  // if_icmpge
                break;
            case 110:
            case 166:
                opc = 163;  // if_icmpgt
                break;
            case 111:
            case 167:
                opc = 164;  // if_icmple
                break;
            case 112:
            case 168:
                opc = 167;  // goto
                break;
            case 113:
                opc = 168;  // jsr
                break;
            case 114:
                javaInstructions.add(new JavaInstruction(169));  // ret
                return;
            case 115:
            // This case uses break rather than return, so a blank two-byte branch with opcode 0 is
            // added after the tableswitch as well.
            case 116:
                setTableSwitchInstr((InstrTableSwitch) jc, jcInstrVec);
                break;
            case 117:
            case 118:
                setLookUpSwitchInstr((InstrLookupSwitch) jc, jcInstrVec);
                return;
            case 119:
                javaInstructions.add(new JavaInstruction(176));  // areturn
                return;
            case 120:
            case 121:
                javaInstructions.add(new JavaInstruction(172));  // ireturn
                return;
            case 122:
                javaInstructions.add(new JavaInstruction(177));  // return
                return;
            case 147:
                javaInstructions.add(new JavaInstruction(191));  // athrow
                return;
            default:
                break;
        }
        // Branch instruction with a two-byte offset placeholder
        Vector v = new Vector();
        v.add(new Integer(0));
        v.add(new Integer(0));
        javaInstructions.add(new JavaInstruction(opc, v));
    }

    /**
     * Constructor for JCControlInstr
     * This generically handles some JC ByteCode instructions
     *
     * @param opcode   JavaByteCode instruction opcode
     * @param v        array of instruction arguments
     */
    public JCControlInstr(int opcode, Vector<Integer> v) {
        super(null);
        if (v != null) {
            javaInstructions.add(new JavaInstruction(opcode, v));
        } else {
            javaInstructions.add(new JavaInstruction(opcode));
        }
    }

    /**
     * Constructor for JCControlInstr
     * This handles a branch following an icmp instruction
     *
     * @param cmpInstr the icmp JCByteCode instruction
     * @param jc       branch JCByteCode instruction following the icmp
     */
    public JCControlInstr(Instr cmpInstr, Instr jc) {
        super(jc);
        int opc = 0;
        switch (jc.opcode) {
            case 96:
            case 152:
                opc = 159;  // if_icmpeq
                break;
            case 97:
            case 153:
                opc = 160;  // if_icmpne
                break;
            case 98:
            case 154:
                opc = 161;  // if_icmplt
                break;
            case 99:
            case 155:
                opc = 162;  // if_icmpge
                break;
            case 100:
            case 156:
                opc = 163;  // if_icmpgt
                break;
            case 101:
            case 157:
                opc = 164;  // if_icmple
                break;
            default:
                // Any other opcode after the compare ends the process.
                System.out.println("Unexpected instruction following ICMP");
                System.exit(1);
                break;
        }
        // Branch instruction with a two-byte offset placeholder
        Vector v = new Vector();
        v.add(new Integer(0));
        v.add(new Integer(0));
        javaInstructions.add(new JavaInstruction(opc, v));
    }

    /**
     * Sets lookupswitch instruction
     *
     * @param switchInstr Switch instruction
     * @param jcInstrVec JCByteCode instructions
     */
    private void setLookUpSwitchInstr(InstrLookupSwitch switchInstr, Vector<Instruction> jcInstrVec) {
        Vector v = new Vector();
        // The operand holds pad bytes, then 4 bytes of default offset and 4 bytes of pair count,
        // then 8 bytes for each match and offset pair. For example, 3 cases and 1 pad byte give
        // 1+8+24=33 zeros.
        int bytes = 8 + getNumPadBytes(jcInstrVec, jcInstrVec.size()) + 8 * (switchInstr.ncases);
        for (int i = 0; i < bytes; i++) {
            v.add(new Integer(0));
        }
        javaInstructions.add(new JavaInstruction(171, v));  // lookupswitch
    }


    /**
     * Sets tableswitch instruction
     *
     * @param switchInstr Switch instruction
     * @param jcInstrVec JCByteCode instructions
     */
    private void setTableSwitchInstr(InstrTableSwitch switchInstr, Vector<Instruction> jcInstrVec) {
        Vector v = new Vector();
        // The operand holds pad bytes, then default, low and high at 4 bytes each, then 4 bytes
        // for each jump offset. For example, 2 offsets and no padding give 20 zeros.
        int bytes = 12 + getNumPadBytes(jcInstrVec, jcInstrVec.size()) + 4 * (switchInstr.offsets.length);
        for (int i = 0; i < bytes; i++) {
            v.add(new Integer(0));
        }
        javaInstructions.add(new JavaInstruction(170, v));  // tableswitch
    }

    /**
     * Computes pad bytes for lookupswitch and tableswitch instructions
     *
     * @param jcInstrVec JCByteCode instructions
     * @param end        number of instructions preceding the switch
     * @return number of pad bytes
     */
    public static int getNumPadBytes(Vector<Instruction> jcInstrVec, int end) {
        int pc = 0;
        for (int i = 0; i < end; i++) {
            Instruction inst = jcInstrVec.elementAt(i);
            Vector jvInsts = inst.getJavaInstructions();
            for (int j = 0; j < jvInsts.size(); j++) {
                JavaInstruction jvInst = (JavaInstruction) jvInsts.elementAt(j);
                pc += jvInst.getSize();
            }
        }
        // The switch operands must begin on a 4-byte boundary measured from the opcode byte at pc.
        // For example, pc=5 gives operands at 6, so 2 pad bytes are needed.
        int count = (4 - (pc + 1) % 4);
        return (count == 4 ? 0 : count);
    }
}
