/*
 * Converts Java astore and istore instructions into Java Card stores. convert takes the local
 * index from the opcode or its operand, gets the Java Card local from the local variable
 * converter, and calls createStoreInstruction. That method may retype the local first and then
 * picks the opcode from the local's type. It signals its caller by throwing
 * RecalculateIndexException after widening a local to int, and I2SException carrying the built
 * store when an int value goes into a byte or short local.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcLocalVariable;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrStoreConverter extends InstructionConverter {
    
    public InstrStoreConverter(InstrContainer instr_container,
				  MethodConverter method_converter) {
	super(instr_container, method_converter);
    }

    @Override
    public JcInstruction convert() throws Exception {
	int opc = java_instr.getOpcode();
	int index;

	// Find index
	switch (opc) {
	case 75: // astore_0
	case 76: // astore_1
	case 77: // astore_2
	case 78: // astore_3
	    // The short forms encode the index in the opcode; astore_2 (77) gives index 2.
	    index = (opc - 75);
	    break;
	case 58: // astore
	    index = ((JInstrByteIndex) java_instr).getIndex();
	    break;
	case 59: // istore_0
	case 60: // istore_1
	case 61: // istore_2
	case 62: // istore_3
	    index = (opc - 59);
	    break;
	case 54: // istore
	    index = ((JInstrByteIndex) java_instr).getIndex();
	    break;
	default:
	    throw new ConverterInternalError();
	}

	// Perform the store operation
	JcLocalVariable localv = 
	    method_converter.getLocalVariableConverter().
	    	getJcLocalVariable(index, java_instr);
	if (localv == null) {
	    throw new ConverterInternalError();
	}
	// The stored value is popped on success and also before I2SException is rethrown. On other
	// exceptions, including RecalculateIndexException, it stays on the stack.
	try {
	    createStoreInstruction(localv, operand_stack, index);
	    // Remove the stored value from operand stack
	    operand_stack.pop();
	} catch (I2SException e) {
	    operand_stack.pop();
	    throw e;
	}
	
	return jc_instr;
    }

    private void createStoreInstruction(JcLocalVariable localv,
	OperandStack stack, int index) throws Exception {
	int local_idx;
	OperandStackEntry entry = stack.peek(1);
	int entry_type = entry.getType();
	int localv_type = localv.getType();
	// Types: 1 = byte, 2 = short, 3 = int, 10 = reference
	if ((method_converter.getLocalVariableConverter()
	    .getDefinedLocalVariablesSize() == 0) &&
	    entry.isTypeKnown() &&
	    !localv.isVarTypeKnown() &&
	    !localv.isPromoted() &&
	    (entry_type == 1 || entry_type == 2) &&
	    localv_type == 3) {
	    // When the method defines no local variables, a known byte or short value stored into an
	    // unpromoted int local of unknown type narrows that local to short.
	    method_converter.getLocalVariableConverter()
		.updateJcLocalVariable(index, "S");
	    localv_type = localv.getType();
	}
	if ((method_converter.getLocalVariableConverter()
	    .getDefinedLocalVariablesSize() == 0) &&
	    !localv.isVarTypeKnown() &&
	    !localv.isPromoted() &&
	    (entry_type == 3 && localv_type != 3)) {
	    // Conversely, an int value stored into an unpromoted non-int local of unknown type widens
	    // it to int. The promoted mark stops this from happening twice, and the exception makes
	    // the caller recompute indices.
	    method_converter.getLocalVariableConverter()
		.updateJcLocalVariable(index, "I");
	    localv.setPromoted(true);
	    // The JC index of the local variable is outdated now.
	    // It needs to be recalculated.
	    throw new RecalculateIndexException(index);
	}
	// Read only after any retyping, because retyping can change the local's Java Card index.
	local_idx = localv.getJcIndex();
	
	switch(localv_type) {
	case 1:
	case 2:
	    // Byte and short locals get the same short store either way. An int value still gets the
	    // instruction built, but it is handed up inside I2SException.
	    if (entry_type != 3) {
		if (local_idx < 4) {
		    // Indices 0 to 3 use the one-byte forms 47+idx, so index 2 gives 49; higher indices
		    // use 41 with an operand.
		    jc_instr = new JcInstrNoOperands(47 + local_idx);
		} else {
		    jc_instr = new JcInstrByteIndex(41, local_idx);
		}
	    } else {
		if (local_idx < 4) {
		    jc_instr = new JcInstrNoOperands(47 + local_idx);
		} else {
		    jc_instr = new JcInstrByteIndex(41, local_idx);
		}
		throw new I2SException(jc_instr);
	    }
	    break;
	case 3:
	    // Int locals emit warning.5 and set the package int flag when int is supported, and
	    // otherwise report int.5.
	    if (method_converter.isIntSupported()) {
		Notifier.progress(java_instr.getSourceLineNumber(), "warning.5", 
				  method_converter.getClassName().replace('/', '.'));
		method_converter.getPackageConverter().setIntFlag(true);
				
		// Roll-back int type to describe first half word
		if(entry_type != 3) {
		    // A non-int entry is rolled back so that it describes an int before it is stored into
		    // the int local.
		    entry.rollBack();
		}
		if(local_idx < 4) {
		    jc_instr = new JcInstrNoOperands(51 + local_idx);
		} else {
		    jc_instr = new JcInstrByteIndex(42, local_idx);
		}
	    } else {
		Notifier.error(java_instr.getSourceLineNumber(), "int.5", 
			       method_converter.getClassName().replace('/', '.'));
		throw new ConversionException();
	    }
	    break;

	case 10:
	    // Reference locals use 43+idx for indices 0 to 3 and 40 with an operand beyond that.
	    if (local_idx < 4) {
		jc_instr = new JcInstrNoOperands(43 + local_idx);
	    } else {
		jc_instr = new JcInstrByteIndex(40, local_idx);
	    }
	    break;
	default:
	    throw new ConverterInternalError();
	}
    }
}
