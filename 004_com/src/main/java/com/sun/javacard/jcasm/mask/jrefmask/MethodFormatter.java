/*
 * Serializes one JCMethod into bytecode for the RAM image. The output is the method header bytes,
 * then a u2 native token for native methods, then each instruction's opcode followed by its
 * operands. Token operands are resolved through Info objects and replaced by method tokens,
 * relocated addresses or field offsets. Other operands are copied at their declared size.
 */
package com.sun.javacard.jcasm.mask.jrefmask;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.Statement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;

/** Formatting for methods inside .jref RAM images.
 */
class MethodFormatter {

    JCMethod method;
    ByteArrayOutputStream bos;
    DataOutputStream dos;

    public MethodFormatter(JCMethod method){
	this.method = method;
    }

    /**
     * Every call creates a fresh stream, and the format overloads write into it, so they only
     * produce output while this method runs. An IOException is swallowed, and whatever bytes were
     * already buffered are returned.
     */
    public byte[] toByteArray(){
	bos = new ByteArrayOutputStream();
	dos = new DataOutputStream (bos);
	try{
	    dos.write(method.getMethodHeader());

	    if(Modifier.isNative(method.getAttributes ())) {
		method.getMethodIdentifier(); // to force setting of token
		dos.writeShort(method.getNativeToken ());
	    }
	    // Enumerate statement elements and format.
	    for (Enumeration el = method.statementElements();
		 el.hasMoreElements(); ) {
		Statement statement = (Statement)el.nextElement();
		format(statement);
	    }
	    dos.flush();
	} catch (IOException e) {
	}
	return bos.toByteArray();
    }


    protected void format(Statement s) throws IOException {
	// Statements without an instruction contribute no bytes.
	if(s.getInstruction() == null) return;
	format(s.getInstruction());
    }

    protected void format(Instruction i) throws IOException {
	dos.writeByte(i.getOpcode());
	for (Enumeration e = i.operandElements(); e.hasMoreElements(); ){
	    Operand operand = (Operand)e.nextElement();
	    format(operand);
	}
    }

    protected void format(Operand op) throws IOException {
	if(op.getType() == 8){
	    // Token operand
	    Info info = op.resolve();
            switch(info.getType()) {
            case 3:
                JCMethod method = (JCMethod) info.resolve();
                int methodToken = method.getMethodIdentifier().getMethodToken();
                int parameters = method.getParams();
                dos.writeByte(parameters);
                dos.writeByte(methodToken);
                break;
            case 1:
            case 4:
            case 5:
            case 6:
                int relocAddr = info.resolve().getRelocAddr();
                dos.writeShort(relocAddr);
                break;
            case 2:
                Field field = (Field) info.resolve();
                JCClass jClass = field.getParentClass();
                // A field operand carries the field token offset by the owning class's instance
                // base; for example, token 3 in a class with base 5 is written as 8.
                int fieldToken = field.getFieldIdentifier().getFieldToken()
                    + jClass.getInstanceBase();
                dos.writeShort(fieldToken);
                break;
            default:
                // Throw internal error - we are in trouble
                throw new InternalError();
            }
	} else if (op.getType() == 7) {
		// Small token operand
		Info info = op.resolve();
		switch (info.getType()) {
		case 2:
		     Field field = (Field) info.resolve();
		     JCClass jClass = field.getParentClass();
		     int fieldToken = field.getFieldIdentifier().getFieldToken()
		         + jClass.getInstanceBase();
	             // Only the low byte is kept, so a sum of 0x105 is written as 0x05.
	             dos.writeByte(fieldToken);
		     break;

		default:
		     throw new InternalError();
		}
	} else {
	    // A non-token operand.
	    if(op.size() == 1){
		dos.writeByte(op.getValue());
	    } else  if(op.size() == 2){
		dos.writeShort(op.getValue());
	    } else if(op.size() == 4){
		dos.writeInt(op.getValue());
	    }
	}
    }
}
