package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrShortBranch;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Class for converting Branch and Jump instructions.
 * InstrBranchConverter objects are created by InstrContainer uppon
 * need.
 */
class InstrBranchConverter extends InstructionConverter {

  /**
   * Constructor of InstrBranchConverter.
   * Calls constructor of super class.
   */
  public InstrBranchConverter(
    InstrContainer instr_container, 
    MethodConverter method_converter) {

    super(instr_container, method_converter);
  }

  /**
   * Main conversion routine overriding abstract routine of superclass
   * InstructionConverter.
   *
   * @returns - JcInstruction, resulting JavaCard instruction
   */
  public JcInstruction convert() throws Exception {
    
    switch(java_instr.getOpcode()) {

    case 153: // ifeq
      // Each case passes the JavaCard opcode for the matching condition; IfIcmpCond also gets the
      // single-operand opcode to use after an int comparison.
      return IfCond(152);

    case 154: // ifne
      return IfCond(153);

    case 155: // iflt
      return IfCond(154);

    case 156: // ifge
      return IfCond(155);

    case 157: // ifgt
      return IfCond(156);

    case 158: // ifle
      return IfCond(157);

    case 159: // if_icmpeq
      return IfIcmpCond(162, 152);

    case 160: // if_icmpne
      return IfIcmpCond(163, 153);

    case 161: // if_icmplt
      return IfIcmpCond(164, 154);
        
    case 162: // if_icmpge
      return IfIcmpCond(165, 155);
        
    case 163: // if_icmpgt
      return IfIcmpCond(166, 156);
        
    case 164: // if_icmple
      return IfIcmpCond(167, 157);

    case 165: // if_acmpeq
      return IfAcmpCond(160);

    case 166: // if_acmpne
      return IfAcmpCond(161);

    case 167: // goto
      return Goto(168);
        
    case 198: // ifnull
      return IfNull(158);

    case 199: // ifnonnull
      return IfNull(159);
        
    default:
      throw new ConverterInternalError();
    }
    
    
  }

  /**
   * @param int - opcode of JavaCard branch instruction
   *
   * @return JcInstruction - JavaCard instruction converted
   */
  private JcInstruction IfNull(int jc_opc) {
    
        operand_stack.pop();

        // create and initialize new instruction object:
        int branch_label = getBranchLabel(((JInstrShortBranch)java_instr).getBranchOffset());
        return new JcInstrBranch(jc_opc, branch_label);
      


  }

  /**
   * @param int - opcode of JavaCard branch instruction
   *
   * @return JcInstruction - JavaCard instruction converted
   */
  private JcInstruction IfCond(int jc_opc) throws Exception {

    JcInstruction jc_instr1;
    JcInstruction jc_instr2;

    // check if the operand results from an overflow
    OperandStackEntry opStackElem = operand_stack.pop();

    // create and initialize new instruction object:
    int branch_label = getBranchLabel(((JInstrShortBranch)java_instr).getBranchOffset());
      
    // A byte or short operand is tested directly. An int operand is first compared against int
    // zero, and the branch then tests the short result of that comparison.
    switch(opStackElem.getType()) {
    case 1: // byte
      // fall-through
    case 2: // short
      // A short that may have overflowed would branch the wrong way on the truncated value, so it
      // is widened, or conversion stops without int support.
      if(opStackElem.hasOverflowPotential()) {
        if(method_converter.isIntSupported())
    opStackElem.rollBack();
        else {
    Notifier.error(
      java_instr.getSourceLineNumber(),
      "int.21",
      method_converter.getClassName().replace('/','.'));
    throw new ConversionException();
        }
      }
      jc_instr = new JcInstrBranch(jc_opc, branch_label);
      break;

    case 3: // int
      // compare the int operand with int zero, then branch on the result:
      jc_instr1 = new JcInstrNoOperands(10);
      // These pushes and pops keep the tracked stack in step with the inserted int constant and
      // its comparison, leaving both consumed.
      operand_stack.push(opStackElem); // operand and int constant are pushed
      operand_stack.push(3, instr_container);
      operand_stack.pop(); // and consumed by the comparison
      operand_stack.pop();

      jc_instr2 = new JcInstrNoOperands(95);
      // The three instructions are linked both ways, and the first one is returned as the head of
      // the sequence.
      jc_instr1.setNextInstr(jc_instr2);
      jc_instr2.setPrevInstr(jc_instr1);
        
      JcInstruction jc_instr_c = new JcInstrBranch(jc_opc,branch_label);
      jc_instr2.setNextInstr(jc_instr_c);
      jc_instr_c.setPrevInstr(jc_instr2);
        
      jc_instr = jc_instr1;

      // This marks the package as using int, because an int comparison was emitted.
      method_converter.getPackageConverter().setIntFlag(true);

      break;
    default:
      // Should not come here!
      throw new ConverterInternalError(); 
    }
        
    return jc_instr;
  }
  
  /**
   * @param int - opcode of JavaCard branch instruction for short operands
   * @param int - opcode of JavaCard branch instruction following an int comparison
   *
   * @return JcInstruction - JavaCard instruction converted
   */
  private JcInstruction IfIcmpCond(int jc_opc1, int jc_opc2) throws Exception {

    // check if the operands result from an overflow
    int branch_label;
    JcInstruction jc_instr1;
    JcInstruction jc_instr2;
    // Peek 1 is the right-hand operand and peek 2 the left-hand one. Both stay on the stack until
    // they are popped at the end.
    OperandStackEntry opStackElem1 = operand_stack.peek(1);
    OperandStackEntry opStackElem2 = operand_stack.peek(2);
    // If either operand is int, the other one is rolled back and an int
    // comparison is generated. Otherwise, operands with overflow potential
    // are rolled back or reported.
    // create and initialize new instruction object:
    branch_label = getBranchLabel(((JInstrShortBranch)java_instr).getBranchOffset());

    // When either operand is int, both must be int for the int compare, so the short one is
    // widened.
    if(opStackElem2.getType() == 3
       || opStackElem1.getType() == 3) {
      if(opStackElem2.getType() != 3) {
        // Here the lack of int support throws an internal error rather than reporting int.21,
        // since an int operand cannot exist without it.
        if(method_converter.isIntSupported())
          opStackElem2.rollBack();
        else
          throw new ConverterInternalError();
      }
      if(opStackElem1.getType() != 3) {
        if(method_converter.isIntSupported())
          opStackElem1.rollBack();
        else
          throw new ConverterInternalError();
      }
      // int comparison followed by the branch:
      jc_instr1 = new JcInstrNoOperands(95);
      jc_instr2 = new JcInstrBranch(jc_opc2,branch_label);
      jc_instr1.setNextInstr(jc_instr2);
      jc_instr2.setPrevInstr(jc_instr1);
      jc_instr = jc_instr1;
      method_converter.getPackageConverter().setIntFlag(true);
    }
    else {
      // if rolled back, no error message
      if(opStackElem2.hasOverflowPotential()) {
        if(method_converter.isIntSupported())
          opStackElem2.rollBack();
        else {
          Notifier.error(
      java_instr.getSourceLineNumber(),
      "int.21",
      method_converter.getClassName().replace('/','.'));
          throw new ConversionException();
        }
      }
      if(opStackElem1.hasOverflowPotential()) {
        if(method_converter.isIntSupported())
          opStackElem1.rollBack();
        else {
          Notifier.error(
      java_instr.getSourceLineNumber(),
      "int.21",
      method_converter.getClassName().replace('/','.'));
          throw new ConversionException();
        }
      }
      jc_instr = new JcInstrBranch(jc_opc1,branch_label);
    }
    // The operands are popped only after they have been checked and rolled back, because rollBack
    // works on the entries that are still on the stack.
    operand_stack.pop();// Two values popped from the operand stack
    operand_stack.pop();// as this instruction is converted.
    return jc_instr;
  }
  
  /**
   * @param int - opcode of JavaCard branch instruction
   *
   * @return JcInstruction - JavaCard instruction converted
   */
  private JcInstruction IfAcmpCond(int jc_opc) {
    
    operand_stack.pop();
    operand_stack.pop();

    // create and initialize new instruction object:
    int branch_label = getBranchLabel(((JInstrShortBranch)java_instr).getBranchOffset());
    jc_instr = new JcInstrBranch(jc_opc, branch_label);
    
    return jc_instr;
  }

  /**
   * @param int - opcode of JavaCard jump instruction
   *
   * @return JcInstruction - JavaCard instruction converted
   */
  private JcInstruction Goto(int jc_opc) {

    // create and initialize new instruction object:
    int branch_label = getBranchLabel(((JInstrShortBranch)java_instr).getBranchOffset());
    jc_instr = new JcInstrBranch(jc_opc, branch_label);

    return jc_instr;
  }


  /**
   * Calculate the Label that a branch or jump instruction should jump
   * to. If no target instruction with a label exists, a
   * ConverterInternalError is thrown.
   *
   * @param int branch_offset, offset relative to the branch instructions location
   *
   * @return int - label of the target instruction
   */
  private int getBranchLabel(int branch_offset) {

    // Java branch offsets are relative to the branch instruction's own PC. For example, PC 10 with
    // offset -6 targets PC 4.
    int pc_offset = java_instr.getPC() + branch_offset;

    // Traverse  instruction container lists to find a JInstruction with pc equal pc_offset.
    for (InstrContainer ic = method_converter.getInstrContainers();
   ic != null;
   ic = ic.getNextInstrContainer()) {

      if (pc_offset == ic.getJInstr().getPC()) {
  // The target instruction must already have a label, or no branch can refer to it.
  if (ic.getLabel() == -1) 
    {
            // Internal converter error of some kind.
            throw new ConverterInternalError();
    }
  return ic.getLabel();
      }
    }
    
    // There is no instruction at the target PC, which means the branch offset is not consistent
    // with this method.
    throw new ConverterInternalError();
  }
}
