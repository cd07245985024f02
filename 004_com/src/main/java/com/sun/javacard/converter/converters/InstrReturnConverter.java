/*
 * Converts Java return instructions into Java Card returns and pops any returned value from the
 * simulated operand stack. The type for ireturn comes from the current method's descriptor,
 * because one Java opcode covers byte, short and int. Byte and short use opcode 120. An int uses
 * 121 when int is supported, after a warning and the package int flag; otherwise it reports int.3.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstruction;

class InstrReturnConverter extends InstructionConverter {
    
    public InstrReturnConverter(InstrContainer instr_container,
				  MethodConverter method_converter){
	super(instr_container, method_converter);
    }

    @Override
    public JcInstruction convert() throws Exception{
	int opc = java_instr.getOpcode();
	int ret_type;
	OperandStackEntry stack_entry;

	switch(opc) {
	case 177: // return
	    // A void return leaves the operand stack unchanged.
	    jc_instr = new JcInstrNoOperands(122);
	    return jc_instr;
			
	case 176: // areturn
	    // Remove returned reference from operand stack
	    operand_stack.pop();
	    jc_instr = new JcInstrNoOperands(119);
	    return jc_instr;
	    
	case 172: // ireturn
	    // Peek at the returned value
	    stack_entry = operand_stack.peek(1);
	    ret_type = MethodDescriptor.getReturnType(method_converter.getJavaMethod().getMethodDescriptor());
	    switch(ret_type) {
	    case 3: // int
		if (method_converter.isIntSupported()) {
		    Object[] args = { method_converter.getClassName().replace('/', '.'),
				      method_converter.getJavaMethod().getMethodName().replace('/', '.') };
		    Notifier.progress(java_instr.getSourceLineNumber(), "warning.3", args);
		    method_converter.getPackageConverter().setIntFlag(true);

		    // Roll-back int type to describe first half word
		    if(stack_entry.getType() != 3) {
			stack_entry.rollBack();
		    }
		    jc_instr = new JcInstrNoOperands(121);
		} else {
		    Object[] args = { method_converter.getClassName().replace('/', '.'),
				      method_converter.getJavaMethod().getMethodName().replace('/', '.') };
		    Notifier.error(java_instr.getSourceLineNumber(), "int.3", args);
		    throw new ConversionException();
		}
		break;
	    case 2: // short
		jc_instr = new JcInstrNoOperands(120);
		break;
	    case 1: // byte
		jc_instr = new JcInstrNoOperands(120);
		break;
	    // Any other return type code is treated as an internal error.
	    default:
		throw new ConverterInternalError();
	    }
	    operand_stack.pop();
	    return jc_instr;

	default:
	    throw new ConverterInternalError();
	}
    }
}
