package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.classfile.instructions.JInstrByteValue;
import com.sun.javacard.classfile.instructions.JInstrCpByteRef;
import com.sun.javacard.classfile.instructions.JInstrCpShortRef;
import com.sun.javacard.classfile.instructions.JInstrFieldRef;
import com.sun.javacard.classfile.instructions.JInstrShortValue;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;

import java.util.Stack;

/**
 * Class converter for static initializers of constant fields.
 * It is used in class and interface conversion to allow the
 * declaration of static fields holding static integer arrays that
 * are read-only.
 */
public class ClinitConverter {

  /** The method that must be converted.
   */
  private JMethod clinit_method;

  /** The class that the fields are added to.
   */
  private JcClass jc_class;

  /** Operand stack.
   */
  private Stack<ClinitStackEntry> operand_stack;

  /**
   * Constructor.
   */
  public ClinitConverter(JMethod java_clinit,
	       JcClass jc_class){
    this.clinit_method = java_clinit;
    this.jc_class = jc_class;
    operand_stack = new Stack<ClinitStackEntry>();
  }

  /** Simulates the static initializer and stores the resulting
   *  field values in the jc-class.
   */
  public void convert()
    throws ConverterException {

    /**
     * Walk through all instructions and simulate the operations on
     * the operand stack.
     */

    JInstruction instr = clinit_method.getCode();
    // Only the straight-line opcodes listed below are simulated; any other opcode raises an
    // internal error, so branches and method calls cannot occur.
    while(instr != null){
      switch(instr.getOpcode()){
      case 1: // aconst_null:
	// Stack entries are tagged by an int type code: 3 for int values, 10 for references.
	operand_stack.push(new ClinitStackEntry(10, 0));
	break;

      case 2: // iconst_m1
	operand_stack.push(new ClinitStackEntry(3, -1));
	break;

      case 3: // iconst_0
	operand_stack.push(new ClinitStackEntry(3, 0));
	break;

      case 4: // iconst_1:
	operand_stack.push(new ClinitStackEntry(3, 1));
	break;

      case 5: // iconst_2:
	operand_stack.push(new ClinitStackEntry(3, 2));
	break;

      case 6: // iconst_3:
	operand_stack.push(new ClinitStackEntry(3, 3));
	break;

      case 7: // iconst_4:
	operand_stack.push(new ClinitStackEntry(3, 4));
	break;

      case 8: // iconst_5:
	operand_stack.push(new ClinitStackEntry(3, 5));
	break;

      case 16: // bipush
	// byteref
	operand_stack.push(new ClinitStackEntry(3,
		    ((JInstrByteValue)instr).getValue()));
	break;

      case 17: // sipush
	operand_stack.push(new ClinitStackEntry(3,
		    ((JInstrShortValue)instr).getValue()));
	break;

      // The ldc constant is narrowed to an int on the stack; no range check is made here.
      case 18: // ldc
	operand_stack.push(new ClinitStackEntry(3,
		    ((JInstrCpByteRef)instr).getIntValue()));
	break;

      case 19: // ldc_w
	operand_stack.push(new ClinitStackEntry(3,
		    ((JInstrCpShortRef)instr).getIntValue()));
	break;

      case 89: // dup
	/**
	 * write a duplicate that is unmarked as original.
	 */
	ClinitStackEntry oentry = operand_stack.pop();
	operand_stack.push(oentry);
	ClinitStackEntry nentry = oentry.getDuplicate();
	// A dup'ed array reference is marked non-original, so storing it with putstatic can be
	// flagged.
	if(oentry.getType() == 10 &&
	   oentry.getArrayValue() != null)
	  nentry.setOriginal(false);
	operand_stack.push(nentry);
	break;

      case 79: // iastore
      case 84: // bastore
      case 86: // castore
	// The stack is popped in reverse order: value, then index, then array; the array is written in
	// place and shared with every entry that holds it.
	int v2 = operand_stack.pop().getIntValue();
	int index = operand_stack.pop().getIntValue();

	ClinitStackEntry arrayref = operand_stack.pop();
	int[] array = arrayref.getArrayValue();

	array[index] = v2;
	break;

      case 178: // getstatic:
	JInstrFieldRef finstr0 = (JInstrFieldRef)instr;
	// The class name and descriptor are read but not used; the field is matched by name only.
	finstr0.getClassName();
	String field_nm0 = finstr0.getFieldName();
	finstr0.getDescriptor();
	JcField jcfield0 = null;

	JcField[] fields0 = jc_class.getFields();
	for(int i = 0, n = fields0.length; i < n; i++){
	  JcField field0 = fields0[i];
	  if(field0.getFieldName().equals(field_nm0)){
	    jcfield0 = field0;

	    /**
	     * Check if the type is a reference type.
	     * Booleans are checked in the scanner.
	     */
	    if(!jcfield0.isReferenceType()){
	      Notifier.error(instr.getSourceLineNumber(), "subset.24", 
			     jc_class.getClassName().replace('/', '.'));
	    }


	    /**
	     * Create copy of the array that was converted to a short array.
	     */
	    int[] old_array = jcfield0.getValue();

	    ClinitStackEntry entry = 
	      new ClinitStackEntry(10, old_array);

	    // Marked non-original so that storing this value into another static field produces the
	    // subset.23 error.
	    entry.setOriginal(false);

	    operand_stack.push(entry);

	    break;
	  }
	}
	// If no field matches, nothing is pushed, and the next instruction that pops will fail.
	break;

      case 179: // putstatic:

	JInstrFieldRef finstr = (JInstrFieldRef)instr;
	finstr.getClassName();
	String field_nm = finstr.getFieldName();
	String field_desc = finstr.getDescriptor();
	JcField jcfield = null;

	/**
	 * Find the field.
	 */
	JcField[] fields = jc_class.getFields();
	for(int i = 0, n = fields.length; i < n; i++){
	  JcField field = fields[i];
	  if(field.getFieldName().equals(field_nm)){
	    jcfield = field;

	    ClinitStackEntry entry = operand_stack.pop();
	    if(!entry.getOriginal()){
	      Notifier.error(instr.getSourceLineNumber(), "subset.23",
			   jc_class.getClassName().replace('/', '.'));
	    }

	    int[] value = null;
	    int atype = 0;
	    if(DataType.getType(field_desc) == 10){
	      value = entry.getArrayValue();
	      atype = entry.getAtype();
	    }
	    else{
	      // A zero int stays unset (null) unless the field is final; a final zero becomes {0}, so
	      // checkFieldValues sees a value.
	      if(entry.getIntValue() != 0){
		value = new int[1];
		value[0] = entry.getIntValue();
	      }
	      else{
		if(field.isFinal()){
		  value = new int[1];
		}
	      }
	    }

	    field.setValue(value);
	    field.setAtype(atype);

	    break;
	  }
	}
	if(jcfield == null){
	  Object[] obj = new Object[2];
	  obj[0] = jc_class.getClassName().replace('/', '.');
	  obj[1] = field_nm;
	  Notifier.error(instr.getSourceLineNumber(), "subset.53", obj);
	  throw new ConverterException();
	}
	break;

      case 177: // return
	// do nothing.
	break;

      case 188: // newarray
	/**
	 * Get array size.
	 */
	ClinitStackEntry c_entry2 = operand_stack.pop();

	// A negative array length is rejected before any allocation.
	if(c_entry2.getIntValue() < 0){
	  Object[] obj = {jc_class.getClassName().replace('/', '.')};
	  Notifier.error(instr.getSourceLineNumber(), "binary.66", obj);
	  throw new ConverterException();
	}

	// A length is given to DataType.getType as a value; a result of 3 means it needs the int type,
	// which raises a subset error but conversion still continues.
	if(DataType.getType(c_entry2.getIntValue()) == 3){
	  Notifier.error(instr.getSourceLineNumber(), "int.20", 
			 jc_class.getClassName().replace('/', '.'));
	}

	int atype             = ((JInstrByteIndex)instr).getIndex();
	// Java zero-fills the new array, which matches the JVM's default element values.
	int[] value = new int[c_entry2.getIntValue()];

	/**
	 * initialize value to zero.
	 */
	
	ClinitStackEntry c_entry3 = 
	  new ClinitStackEntry(10, atype, value);
	operand_stack.push(c_entry3);	  

	break;

      default:
	throw new ConverterInternalError();
      }

      /**
       * next instruction.
       */
      instr = instr.getNextInstr();
    }
  }
}
