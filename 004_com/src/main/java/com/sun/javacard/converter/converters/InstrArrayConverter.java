package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.classfile.instructions.JInstrClassRef;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * Class for converting array related instructions.
 * <br>InstrArrayConverter objects are created by InstrContainer uppon
 *     need.
 */
class InstrArrayConverter extends InstructionConverter {
  
  /**
   * Constructor of InstrArrayConverter.
   * Calls constructor of super class.
   */
  public InstrArrayConverter(
    InstrContainer instr_container,
    MethodConverter method_converter) {
    
    super(instr_container, method_converter);
  }
  
  /**
   * Main conversion routine overriding abstract routine of superclass
   * InstructionConverter.
   *
   * @returns JcInstruction - resulting JavaCard instruction
   */
  public JcInstruction convert() throws Exception {
    
    switch(java_instr.getOpcode()) {
            
    case 46: // iaload
      // An index or count may only be used as a short. An int whose value is not known is widened
      // through rollBack(true), and checkArrayCountOrIndexType then rejects anything still int or
      // with overflow potential.
      OperandStackEntry arrayindex_op_elem = operand_stack.pop(); // remove index from operand stack

      operand_stack.pop(); // remove array reference from operand stack
      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        // An int index whose value is not known is reported as a warning before it is rolled back.
        String class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        // After rollBack(true) the entry's type is checked again by checkArrayCountOrIndexType
        // just below.
        arrayindex_op_elem.rollBack(true);
      }
      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      String class_name = method_converter.getClassName();
      // An int element load is only allowed when the method converter has int support; otherwise
      // conversion stops with error int.5.
      if(method_converter.isIntSupported()) {
        Notifier.progress(
    java_instr.getSourceLineNumber(),
    "warning.5",
    class_name.replace('/','.'));
        // This marks the package as using int, because an int array access was emitted.
        method_converter.getPackageConverter().setIntFlag(true);
        jc_instr = new JcInstrNoOperands(39);
        // An int element takes two words on the stack, so type 3 is pushed as the result.
        operand_stack.push(3, instr_container);
      } else {
        Notifier.error(
    java_instr.getSourceLineNumber(),
    "int.5",
    class_name.replace('/','.'));
        throw new ConversionException();
      }
          
      break;

    case 51: // baload
      OperandStackEntry byteindex_op_elem = operand_stack.pop(); // remove index from operand stack
      operand_stack.pop(); // remove array reference from operand stack

      // Roll back an int index whose value is not known:
      if(byteindex_op_elem.getType() == 3
   && !byteindex_op_elem.isTypeKnown()) {
        // This reuses the class_name local declared in the iaload case, which Java allows because
        // the switch shares one block scope.
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        byteindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(byteindex_op_elem);
          
      jc_instr = new JcInstrNoOperands(37);
      // Elements of a byte array are pushed as type 1 (byte).
      operand_stack.push(1, instr_container);

      break;

    case 53: // saload
      // arrayindex_op_elem is declared in the iaload case and reused here, since all cases share
      // one scope.
      arrayindex_op_elem = operand_stack.pop(); // remove index from operand stack
      operand_stack.pop(); // remove array reference from operand stack
      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      
      jc_instr = new JcInstrNoOperands(38);
      operand_stack.push(2, instr_container);
          
      break;

    case 50: // aaload
      arrayindex_op_elem = operand_stack.pop(); // remove array index from operand stack
      operand_stack.pop(); // remove array reference from operand stack

      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      
      jc_instr = new JcInstrNoOperands(36);
      // The element type is pushed as 10, the code used throughout this file for references.
      operand_stack.push(10, instr_container);

      break;

    case 79: // iastore
      // The stored value is on top of the stack, above the index and the array reference, so it is
      // popped first.
      OperandStackEntry value_op_elem = operand_stack.pop(); // remove value from operand stack
      arrayindex_op_elem = operand_stack.pop(); // remove index from operand stack
      operand_stack.pop(); // remove array reference from operand stack
      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      class_name = method_converter.getClassName();
      if(method_converter.isIntSupported()) {
        Notifier.progress(
    java_instr.getSourceLineNumber(),
    "warning.5",
    class_name.replace('/','.'));
        method_converter.getPackageConverter().setIntFlag(true);
  
        // roll back pushed value if neccessary:
        if(value_op_elem.getType() != 3) {
          value_op_elem.rollBack();
        }
                
        jc_instr = new JcInstrNoOperands(58);
      }
      else {
        Notifier.error(
    java_instr.getSourceLineNumber(),
    "int.5",
    class_name.replace('/','.'));
        throw new ConversionException();
      }          
      break;

    case 83: // aastore
      // The stored reference is only popped; it is not checked.
      operand_stack.pop(); // remove value from operand stack
      arrayindex_op_elem = operand_stack.pop(); // remove index from operand stack
      operand_stack.pop(); // remove array reference from operand stack

      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);

      jc_instr = new JcInstrNoOperands(55);

      break;

    case 84: // bastore
      // Only the word size of the value is kept, so that an int value can be detected and
      // narrowed.
      int value_size_in_words = operand_stack.pop().getSizeInWords(); // remove value from operand stack
      arrayindex_op_elem = operand_stack.pop(); // remove array index from operand stack
      operand_stack.pop(); // remove array reference from operand stack

      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      
      jc_instr = new JcInstrNoOperands(56);

      // a value of two words has to be narrowed first:
      if(value_size_in_words == 2) {
        // An int value (two words) must be narrowed to short first. I2SException carries the
        // already-built store instruction so the caller can insert the narrowing step before it.
        throw new I2SException(jc_instr);
      }
      
      break;

    case 86: // sastore
      value_size_in_words = operand_stack.pop().getSizeInWords(); // remove value from operand stack
      arrayindex_op_elem = operand_stack.pop(); // remove array index from operand stack
      operand_stack.pop(); // remove array reference from operand stack

      // Roll back an int index whose value is not known:
      if(arrayindex_op_elem.getType() == 3
   && !arrayindex_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        arrayindex_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(arrayindex_op_elem);
      
      jc_instr = new JcInstrNoOperands(57);

      // a value of two words has to be narrowed first:
      if(value_size_in_words == 2) {
        throw new I2SException(jc_instr);
      }
      
      break;

    case 188: // newarray
      OperandStackEntry count_op_elem = operand_stack.pop(); // remove array length from operandstack
      // Roll back an int count whose value is not known:
      if(count_op_elem.getType() == 3
   && !count_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        count_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(count_op_elem);

      // This is the Java primitive type code from the newarray operand, mapped to the JavaCard
      // code by getAtype.
      int java_atype_number = ((JInstrByteIndex)java_instr).getIndex();

      // int arrays need int support:
      if (java_atype_number == 10)
  {
          class_name = method_converter.getClassName();
    // This check uses the package converter's int support, while the iaload and iastore cases use
    // the method converter's.
    if (!method_converter.getPackageConverter ().isIntSupported() )
      {
              Notifier.error(
          java_instr.getSourceLineNumber(),
          "int.4",
          class_name.replace('/','.'));
              throw new ConversionException();
      }
          Notifier.progress(
      java_instr.getSourceLineNumber(),
      "warning.4",
      class_name.replace('/','.'));
          method_converter.getPackageConverter ().setIntFlag (true);
        }

    // create jc instr
      int jc_atype_number = getAtype(java_atype_number);
      // getAtype throws ConversionException for any element type other than boolean, byte, short
      // or int.
      jc_instr = new JcInstrByteIndex(144, jc_atype_number);
      operand_stack.push(10, instr_container); 
          
      break;

    case 189: // anewarray
      count_op_elem = operand_stack.pop(); // remove array length from operandstack
      // Roll back an int count whose value is not known:
      if(count_op_elem.getType() == 3
   && !count_op_elem.isTypeKnown()) {
        class_name = method_converter.getClassName();
        Notifier.warning(
    java_instr.getSourceLineNumber(),
    "int.22",
    class_name.replace('/','.'));
        count_op_elem.rollBack(true);
      }

      // Check for overflow in index or count:
      checkArrayCountOrIndexType(count_op_elem);

      // create jc instr: 
      String java_className = ((JInstrClassRef)java_instr).getClassName();
      // This adds the element class to the JavaCard constant pool, or looks it up there, so the
      // instruction can refer to it.
      JcConstantClassRef jc_classref = method_converter.getJcConstantPool().addConstantClassRef(java_className);
      jc_instr = new JcInstrClassRef(145,jc_classref);
      operand_stack.push(10, instr_container);
      break;

    case 190: // arraylength
      operand_stack.pop(); // remove array reference from operand stack

      jc_instr = new JcInstrNoOperands(146);
          
      // Array length is always pushed as a short.
      operand_stack.push(2, instr_container);
          
      break;

    default:
      // Other opcodes are not handled here.
      throw new ConverterInternalError();

    }
    
    return jc_instr;
  }

  // check whether the entry is of type int or results from an overflow
  private void checkArrayCountOrIndexType(OperandStackEntry arrayindex_op_elem) throws Exception {

    String class_name = method_converter.getClassName();

    // A count or index that is still int after any roll-back cannot be used, so conversion stops
    // with error int.20.
    if(arrayindex_op_elem.getType() == 3) {
      Notifier.error(
        java_instr.getSourceLineNumber(),
        "int.20",
        class_name.replace('/','.'));
      throw new ConversionException();
    }
    
    // check if a previous instruction caused an integer overflow
    if(arrayindex_op_elem.hasOverflowPotential()) {
      Notifier.error(
        java_instr.getSourceLineNumber(),
        "int.20",
        class_name.replace('/','.'));
      throw new ConversionException();
    }
  }
  
  private int getAtype(int java_atype_number) throws Exception {
    
    switch(java_atype_number) {
    case 4:  // T_BOOLEAN
      return 10;
    case 8:  // T_BYTE
      return 11;
    case 9:  // T_SHORT
      return 12;
    case 10: // T_INT
      return 13;
    default:
      throw new ConversionException();
    }


  }
  
}
