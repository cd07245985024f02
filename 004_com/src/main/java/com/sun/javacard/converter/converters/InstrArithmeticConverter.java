package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Class for converting arithmetic Java instructions.
 * InstrArithmeticConverter objects are created by InstrContainer uppon need.
 */
class InstrArithmeticConverter extends InstructionConverter {

  // Column indexes into conversion_table identifying the flavor of the
  // JavaCard instruction.
  private static final int SHORT_FLAVOR_BC = 1;
  /**
   * Columns 1 and 2 are passed to getJcOpcode as the flavor index, so they must match the column
   * order of conversion_table.
   */
  private static final int INT_FLAVOR_BC = 2;

  // This two dimensial array is used for converting
  // Java opcodes to JavaCard opcodes:
  // <Java opcode, JavaCard byte code for short flavor, JavaCard byte code for int flavor>
  private int [][] conversion_table = {
    { 96, 65, 66 },   // iadd
    { 100, 67, 68 },  // isub
    { 104, 69, 70 },  // imul
    { 108, 71, 72 },  // idiv
    { 112, 73, 74 },  // irem
    { 116, 75, 76 },  // ineg
    { 120, 77, 78 },  // ishl
    { 122, 79, 80 },  // ishr
    { 124, 81, 82 },  // iushr
    { 126, 83, 84 },  // iand
    { 128, 85, 86 },  // ior
    { 130, 87, 88 }   // ixor
  };

  // This flag indicates the existence of potential overflows
  // in the operands.
  private boolean operands_overflow = false;
  /**
   * Set by determineResultType and determineResultOverflow, then copied onto the pushed result
   * entry in convert().
   */
  private boolean result_overflow = false;
  private int result_type;  // contains type of the result

  /**
   * Constructor. Calls superclass constructor.
   */
  public InstrArithmeticConverter(
    InstrContainer instr_container, 
    MethodConverter method_converter) {
    
    super(instr_container, method_converter);
  }
  
  /**
   * @param int jvm_opcode - opcode of Java instruction to be converted
   * @param int flavor - indentifies flavor of JavaCard instruction
   *
   * @return int - opcode of corresponding JavaCard instruction
   */
  private int getJcOpcode(int jvm_opcode, int flavor) {
    // Linear search over the first column; an opcode missing from the table throws
    // ConverterInternalError instead of returning a default.
    for(int i = 0; i < conversion_table.length; i++)
      if(conversion_table[i][0] == jvm_opcode)
        return conversion_table[i][flavor];
    
    // Should not get here:
    throw new ConverterInternalError();
  }
  
  /**
   * Main conversion routine overriding abstract routine of superclass InstructionConverter.
   * Calls some help routines with appropriate arguments.
   *
   * @returns JcInstruction - resulting JavaCard instruction
   */
  public JcInstruction convert() throws Exception {
    
    int java_opc = java_instr.getOpcode();
    
    // Operands are only peeked here, not popped, so that checkOperandsAndOperator and the int
    // roll-back can still rewrite the entries that produced them.
    OperandStackEntry top_elem = operand_stack.peek(1); 
    // ineg has a single operand, so second_elem stays null for it, and every later use must allow
    // for that.
    OperandStackEntry second_elem = null; // in case of negation
    if(java_opc != 116) // ineg
      second_elem = operand_stack.peek(2);
    
    // This must run before determineResultType, because a roll-back here can change an operand's
    // type, and the result type is read from those types.
    operands_overflow = checkOperandsAndOperator(java_opc, second_elem, top_elem);

    // create a result entry by using the information of the operand entries:
    result_type = determineResultType(java_opc, second_elem, top_elem);  // may also set the result_overflow
    
    // An int result needs both operands on the stack as int, so any short or byte operand is
    // rolled back before the int-flavor opcode is chosen.
    if(result_type == 3) { // int
      if (java_opc == 116)
        {
          if (top_elem.getType() != 3)
            {
              top_elem.rollBack();
            }

        }
      else
        {
          if (top_elem.getType() != 3)
            {
              top_elem.rollBack();
            }
          if (second_elem.getType() != 3)
            {
              second_elem.rollBack();
            }
          
        }
      jc_instr = new JcInstrNoOperands(getJcOpcode(java_opc, INT_FLAVOR_BC));
    }
    else {
      jc_instr = new JcInstrNoOperands(getJcOpcode(java_opc, SHORT_FLAVOR_BC));
    }
    
    // This runs after the result type is known, so it can raise result_overflow but never clear
    // the value determineResultType set.
    determineResultOverflow(top_elem, second_elem);
    
    // pop operand stack elements uppon successful conversion:
    if (java_opc == 116) 
      operand_stack.pop(); // pop only 1 operand (top elem)
    else { 
      // For binary operators both operands go only after conversion has succeeded; a
      // ConversionException thrown earlier leaves the stack untouched.
      operand_stack.pop (); // pop both operands
      operand_stack.pop ();
    }

    // create result entry and push it uppon the operand stack:
    OperandStackEntry result_op_elem = new OperandStackEntry(result_type,instr_container); // result_overflow has been set by determineResultType
    result_op_elem.setOverflow(result_overflow);
    // The result counts as known only when it cannot overflow and every operand is known; for
    // ineg, second_elem is null and is not checked.
    if (!result_overflow && top_elem.isTypeKnown() && (second_elem == null || second_elem.isTypeKnown()) )
      {
        result_op_elem.setTypeKnown (true);
      }

    // This needs the operand entries that have just been popped, because the result must inherit
    // their roll-back point.
    determineRollBackPoint(second_elem, top_elem, result_op_elem);

    // The result entry is pushed last, so that it sits where the consumed operands were.
    operand_stack.push(result_op_elem);
    
    return jc_instr;
  }

    
  /**
   * Corrects or reports overflow potential in the operands, depending on the operator.
   *
   * @param int java_opc
   * @param OperandStackEntry second_elem
   * @param OperandStackEntry top_elem
   *
   * @return boolean - true if an operand with overflow potential is passed on
   *
   * @throws Exception
   */
  private boolean checkOperandsAndOperator(int java_opc, OperandStackEntry second_elem, OperandStackEntry top_elem) throws Exception {
    
    boolean operand_overflow = false;

    // Check out handling of overflow potential for each operator:
    switch(java_opc) {

    // Division and remainder on a value that may already have overflowed as a short would give a
    // different answer than on the true int, so such an operand must be widened first.
    case 108: // idiv
    case 112: // irem
      // Correct overflow potential in operands in case of int support. Report error otherwise:
      if(second_elem.hasOverflowPotential())
        if(method_converter.isIntSupported())
          second_elem.rollBack();
        else
          reportError();

      if(top_elem.hasOverflowPotential())
        if(method_converter.isIntSupported())
          top_elem.rollBack();
        else
          reportError();

      // For idiv and irem, operand_overflow stays false, because each operand was either rolled
      // back or the conversion aborted.
      break;
          
    case 116: // ineg
      // Correct overflow potential in operands in case of int support. Report error otherwise:
      if(top_elem.hasOverflowPotential())
        if(method_converter.isIntSupported())
          top_elem.rollBack();
        else
          reportError();

      break;

    // Only the shifted value is checked; an overflowed shift count is not corrected here.
    case 122: // ishr
    case 124: // iushr
      // Correct overflow potential of the shifted value in case of int support. Report error otherwise:
      if(second_elem.hasOverflowPotential())
        if(method_converter.isIntSupported())
          second_elem.rollBack();
        else
          reportError();

      break;

    // For add, sub, mul, shl and the bitwise operators, overflow is carried forward instead of
    // being corrected now.
    default:
      // overflow potential of the operands is passed on:
      if(second_elem.hasOverflowPotential())
        return true;
      
      if(top_elem.hasOverflowPotential())
        return true;
    }

    return operand_overflow;

  }
      
  /**
   * Utility method for reporting that an operand with overflow potential
   * cannot be corrected without int support.
   */
  private void reportError() throws Exception {
    
    // Report error:
    Notifier.error(
        java_instr.getSourceLineNumber(), "int.21",
        method_converter.getClassName().replace('/','.'));
    
    // Abort conversion:
    throw new ConversionException();
  }

  /**
   * Utility method for determining the result type of the operation.
   * Also sets result_overflow if the short result may overflow.
   */
  private int determineResultType(int java_opc, OperandStackEntry second_elem, OperandStackEntry top_elem) {
    
    // This is reset on every call, so a flag left over from the previous instruction cannot leak
    // into this one.
    result_overflow = false;
    
    switch(java_opc) {
    case 96:  // iadd
    case 100: // isub
    case 104: // imul
            // Types are coded as 1 for byte, 2 for short and 3 for int. Two bytes always fit in a
            // short: for example 127 * 127 = 16129.
            if(second_elem.getType() == 1
               && top_elem.getType() == 1)
              return 2;
            
            // Any short operand without an int operand gives a short result that may overflow, for
            // example 30000 + 30000 = 60000.
            if(second_elem.getType() != 3
               && top_elem.getType() != 3) {
              result_overflow = true;
              return 2;
            }

            return 3;
              
    case 108: // idiv
            if(second_elem.getType() == 1
               && top_elem.getType() == 1)
              return 2;

            // A byte divided by a short cannot grow beyond the byte's size, so it cannot overflow.
            if(second_elem.getType() == 1
               && top_elem.getType() == 2)
              return 2;

            // A short divided by -1 can overflow, for example -32768 / -1.
            if(second_elem.getType() != 3
               && top_elem.getType() != 3) {
              result_overflow = true;
              return 2;
            }
            
            return 3;
              
    case 112: // irem
            // The size of a remainder is limited by both operands, so any byte operand gives a
            // byte result.
            if(second_elem.getType() == 1
               && top_elem.getType() == 1)
              return 1;

            if(second_elem.getType() == 2
               && top_elem.getType() == 1)
              return 1;

            if(second_elem.getType() == 1
               && top_elem.getType() == 2)
              return 1;

            if(second_elem.getType() == 2
               && top_elem.getType() == 2)
              return 2;

            // irem never sets result_overflow.
            return 3;

    case 116: // ineg
      if (top_elem.getType () == 1)
           {
             return 2;
           }
      if (top_elem.getType() == 2)
        {
          result_overflow = true;
          return 2;

        }
      return 3;

    // A left shift or unsigned right shift of a short can produce a value that needs more than 16
    // bits, so the short result is marked as possibly overflowing.
    case 120: // ishl
    case 124: // iushr
      if (second_elem.getType () == 3)
            {
              return 3;
            }
      if (top_elem.getType() == 3)
        {
          return 3;
        }
      result_overflow = true;
      return 2;

    // An arithmetic right shift only makes a value smaller, so the result keeps the type of the
    // shifted value, with no overflow.
    case 122: // ishr
      if (second_elem.getType () == 3)
            {
              return 3;
            }
      if (top_elem.getType() == 3)
        {
          return 3;
        }
      return second_elem.getType();
          
    // Bitwise operators produce the wider of the two operand types and never overflow.
    case 126: // iand
    case 128: // ior
    case 130: // ixor
            if(second_elem.getType() == 1
               && top_elem.getType() == 1)
              return 1;

            if(second_elem.getType() == 2
               && top_elem.getType() == 1)
              return 2;

            if(second_elem.getType() == 1
               && top_elem.getType() == 2)
              return 2;

            if(second_elem.getType() == 2
               && top_elem.getType() == 2)
              return 2;

            return 3;
          
    default:
            // Other types should not come here:
      throw new ConverterInternalError();

    }
  }
      
  
  /**
   * Checks if the result overflow potential exists.
   */
  private void determineResultOverflow(OperandStackEntry top_elem, OperandStackEntry second_elem) {
    
    // Both operands are tested here; for ineg, second_elem is null and is skipped.
    if(top_elem.hasOverflowPotential())
      result_overflow = true;
        
    if (second_elem != null && second_elem.hasOverflowPotential())
      result_overflow = true;
    
  }
  

  /**
   * Updates the RollBack point of the result entry.
   * @param OperandStackEntry second_elem
   * @param OperandStackEntry top_elem
   * @param OperandStackEntry result_op_elem
   */
  private void determineRollBackPoint(OperandStackEntry second_elem, OperandStackEntry top_elem, OperandStackEntry result_op_elem) {
    
    // update roll back point of result entry:
    result_overflow = false;
    
    // result_overflow is always false here, so this return never happens, and the roll-back point
    // is always set.
    if (result_overflow == true)
      return;
    if (java_instr.getOpcode() == 116) {
      if(top_elem.getRollBackPoint() != null)
        result_op_elem.setRollBackPoint(top_elem.getRollBackPoint());
      else
        result_op_elem.setRollBackPoint(top_elem.getInstrContainer());
    }
    else {
      // The second operand was pushed earlier, so its roll-back point is preferred. An entry with
      // no roll-back point falls back to the instruction container that produced it.
      if(second_elem.getRollBackPoint() != null)
        result_op_elem.setRollBackPoint(second_elem.getRollBackPoint());
      else
        if(top_elem.getRollBackPoint() != null)
          result_op_elem.setRollBackPoint(top_elem.getRollBackPoint());
        else
          result_op_elem.setRollBackPoint(second_elem.getInstrContainer());
    }

  }

}
