/*
 * Pairs an instruction with an optional label, its pc offset within the method (relPc) and a
 * source line number. setRelPc must be called before methodFixup, which passes the offset to the
 * instruction so label operands become offsets relative to this statement. toByteArray encodes the
 * opcode followed by each operand in big-endian order, and toString prints the statement as
 * assembly text.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Hashtable;

public class Statement
{
    protected String label;
    protected Instruction ins;
    protected int relPc;
    protected int lineNumber;
 
    public Statement(String label, Instruction ins){
        this.label = label;
        this.ins = new Instruction(ins);
        lineNumber = ins.lineNumber;
    }
 
     public Statement(String label, Instruction ins, int lineNumber){
        this.label = label;
        this.ins = new Instruction(ins);
        this.lineNumber = lineNumber;
    }
 
     /**
      * Leaves label null and lineNumber 0.
      */
     public Statement(Instruction ins){
        this.ins = new Instruction(ins);
    }

    public Instruction getInstruction() {
        return ins;
    }

    public int getRelPc() {
        return relPc;
    }

    public void setRelPc(int relPc) {
        this.relPc = relPc;
    }

    public int size() {
        return ins.size();
    }

    protected void methodFixup(Hashtable<String, Integer> symtab) {
	ins.methodFixup(symtab, relPc);
    }

    public byte[] toByteArray() {
        // The array length comes from ins.size(), which must cover the opcode byte and every
        // operand byte written below.
        byte array[] = new byte[size()];
        array[0] = (byte) ins.getOpcode();
        int index = 1;
        Enumeration<Operand> e = ins.elements();
        while (e.hasMoreElements()) {
        	Operand operand = e.nextElement();
        	int value = operand.getValue();
        	// Example: a two-byte operand 0x1234 is written as 0x12 then 0x34. Any width other
        	// than 1, 2 or 4 throws InternalError.
        	switch (operand.size()) {
	        	case 1:
	        		array[index++] = (byte) value;
	        		break;
	        	case 2:
	        		array[index++] = (byte) (value >> 8);
	        		array[index++] = (byte) (value & 0xff);
	        		break;
	        	case 4:
	        		array[index++] = (byte) (value >> 24);
	        		array[index++] = (byte) ((value & 0xff0000) >> 16);
	        		array[index++] = (byte) ((value & 0xff00) >> 8);
	        		array[index++] = (byte) (value & 0xff);
	        		break;
	        	default:
	        		throw new InternalError();
        	}
        }

        return array;
    }
	
	/**
	 * Reads only its argument. It builds a statement around an instruction with opcode 0x18 that
	 * takes over the label, line, column and pc offset of the given statement.
	 */
	public Statement create_aload0(Statement statement){
        Instruction instr;
        Statement newState;

        instr = new Instruction(0x18);
        instr.lineNumber = statement.ins.lineNumber;
        instr.column = statement.ins.column;
        newState = new Statement(instr);
        newState.label = statement.label;
        newState.lineNumber = statement.lineNumber;
        newState.relPc = statement.relPc;

        return newState;
    }	

    /**
     * The output is the optional label and a colon, then the instruction, a semicolon and the
     * platform line separator.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (label != null) {
        	sb.append(label + ": ");
        }
        sb.append(ins + ";" + Msg.eol);

        return sb.toString();
    }
}
