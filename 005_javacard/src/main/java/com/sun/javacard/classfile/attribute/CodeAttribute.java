/*
 * Reads a method's Code attribute into a singly linked list of Instruction objects, an exception
 * table and nested attributes. resolve then resolves all of them against the shared constant pool.
 * parse must run first, because resolve walks the instructions, exceptionTable and attributes that
 * parse fills. resolve keeps at most one line-number table and one local-variable table from the
 * nested attributes, and uses the line table to label each instruction with its source line.
 */
package com.sun.javacard.classfile.attribute;

import com.sun.javacard.instruction.ClassInstruction;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.instruction.IincInstruction;
import com.sun.javacard.instruction.InterfaceMethodRefInstruction;
import com.sun.javacard.instruction.LdcInstruction;
import com.sun.javacard.instruction.LdcWInstruction;
import com.sun.javacard.instruction.LookupSwitchInstruction;
import com.sun.javacard.instruction.MethodRefInstruction;
import com.sun.javacard.instruction.MultiANewArrayInstruction;
import com.sun.javacard.classfile.instructions.JavaByteCode;
import com.sun.javacard.instruction.SignedByteInstruction;
import com.sun.javacard.instruction.ShortInstruction;
import com.sun.javacard.instruction.SimpleInstruction;
import com.sun.javacard.instruction.SipushInstruction;
import com.sun.javacard.instruction.TableSwitchInstruction;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.instruction.WideInstruction;
import com.sun.javacard.instruction.WideJumpInstruction;
import com.sun.javacard.instruction.FieldInstruction;
import com.sun.javacard.pool.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

public final class CodeAttribute extends Attribute {
    /**
     * Supplies the error texts used when a nested table appears twice.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    private int maxLocals;
    /**
     * Head of the instruction list; later instructions are reached through getNext, and the head
     * stays null when the code length is zero.
     */
    private Instruction instructions;
    private ExceptionTableEntry[] exceptionTable;
    /**
     * Set only by resolve from the nested attributes; null before that or when the table is
     * absent.
     */
    private LineNumberTableAttribute lineNumberTable;
    private LocalVariableTableAttribute localVariableTable;
    /**
     * Nested attributes of this Code attribute in stream order, filled by parse.
     */
    private Attribute[] attributes;

    CodeAttribute(final ConstantPool constantPool) {
        super(constantPool);
        instructions = null;
        exceptionTable = null;
        lineNumberTable = null;
        localVariableTable = null;
    }

    public final int getMaxLocals() {
        return maxLocals;
    }

    public final Instruction getInstructions() {
        return instructions;
    }

    public final ExceptionTableEntry[] getExceptionTable() {
        return exceptionTable;
    }

    public final LocalVariableTableAttribute getLocalVariableTable() {
        return localVariableTable;
    }

    @Override
    public final void resolve() {
        // Instructions are resolved first, then exception entries, then nested attributes; the
        // line-number table must be picked out before the labelling step at the end.
        for (Instruction instruction = instructions; instruction != null; instruction = instruction.getNext()) {
            instruction.resolve();
        }
        // Needs parse to have run, since exceptionTable and attributes are null before that.
        for (int i = 0; i < exceptionTable.length; ++i) {
            exceptionTable[i].resolve();
        }
        for (int i = 0; i < attributes.length; ++i) {
            if (attributes[i] instanceof LineNumberTableAttribute) {
                // A second table of the same kind throws ClassFormatError instead of replacing the
                // first. Because the fields keep the tables found earlier, resolve must run only
                // once per attribute.
                if (lineNumberTable != null) {
                    throw new ClassFormatError(CodeAttribute.messages.getString("attr.1"));
                }
                lineNumberTable = (LineNumberTableAttribute) attributes[i];
            }
            if (attributes[i] instanceof LocalVariableTableAttribute) {
                if (localVariableTable != null) {
                    throw new ClassFormatError(CodeAttribute.messages.getString("attr.2"));
                }
                localVariableTable = (LocalVariableTableAttribute) attributes[i];
            }
            attributes[i].resolve();
        }
        if (lineNumberTable != null) {
            for (Instruction instruction2 = instructions; instruction2 != null; instruction2 = instruction2.getNext()) {
                instruction2.setLabel(lineNumberTable.getLineNumber(instruction2.getOffset()));
            }
        }
    }

    @Override
    public final void parse(final DataInputStream dataInputStream) throws IOException {
        // attribute length and max stack are read but not kept
        dataInputStream.readInt();
        dataInputStream.readUnsignedShort();
        maxLocals = dataInputStream.readUnsignedShort();
        // code_length is read as a signed int; the loop below consumes instructions until their
        // summed sizes reach it.
        final int codeLength = dataInputStream.readInt();
        // last tracks the tail so each append is constant time; instructions is still null here
        // because the constructor cleared it.
        Instruction last = instructions;
        Instruction instruction;
        // i is the byte offset of the current instruction within the code, given to each
        // constructor. It advances by the size the instruction reports, and the loop ends once i
        // reaches or passes codeLength.
        for (int i = 0; i < codeLength; i += instruction.getSize()) {
            final int opcode;
            // getLoadCategory sorts the opcode by operand format, and the case decides which subclass
            // reads the operands.
            switch (JavaByteCode.getLoadCategory(opcode = dataInputStream.readUnsignedByte())) {
                case 1: {
                    instruction = new SimpleInstruction(constantPool, i, opcode);
                    break;
                }
                case 16: {
                    instruction = new UnsignedByteInstruction(constantPool, i, opcode);
                    break;
                }
                case 32: {
                    instruction = new SignedByteInstruction(constantPool, i, opcode);
                    break;
                }
                case 256: {
                    instruction = new ShortInstruction(constantPool, i, opcode);
                    break;
                }
                case 512: {
                    instruction = new SipushInstruction(constantPool, i, opcode);
                    break;
                }
                case 48: {
                    instruction = new IincInstruction(constantPool, i, opcode);
                    break;
                }
                case 64: {
                    instruction = new LdcInstruction(constantPool, i, opcode);
                    break;
                }
                case 768: {
                    instruction = new LdcWInstruction(constantPool, i, opcode);
                    break;
                }
                case 1024: {
                    instruction = new FieldInstruction(constantPool, i, opcode);
                    break;
                }
                case 1280: {
                    instruction = new MethodRefInstruction(constantPool, i, opcode);
                    break;
                }
                case 1792: {
                    instruction = new InterfaceMethodRefInstruction(constantPool, i, opcode);
                    break;
                }
                case 1536: {
                    instruction = new ClassInstruction(constantPool, i, opcode);
                    break;
                }
                case 4096: {
                    instruction = new TableSwitchInstruction(constantPool, i, opcode);
                    break;
                }
                case 8192: {
                    instruction = new LookupSwitchInstruction(constantPool, i, opcode);
                    break;
                }
                case 20480: {
                    instruction = new MultiANewArrayInstruction(constantPool, i, opcode);
                    break;
                }
                case 16384: {
                    instruction = new WideInstruction(constantPool, i, opcode);
                    break;
                }
                case 12288: {
                    instruction = new WideJumpInstruction(constantPool, i, opcode);
                    break;
                }
                default: {
                    instruction = null;
                    break;
                }
            }
            // read runs before the loop step asks getSize, so the size can reflect the operands
            // read here.
            instruction.read(dataInputStream);
            // The first instruction becomes the list head, and each later one is chained after
            // last.
            if (this.instructions == null) {
                last = (this.instructions = instruction);
            }
            else {
                last.setNext(instruction);
                last = instruction;
            }
        }
        // Each row is four unsigned shorts. The pcs are byte offsets into the code, and a catch
        // type of 0 is resolved later under the name finally.
        final int exceptionCount = dataInputStream.readUnsignedShort();
        exceptionTable = new ExceptionTableEntry[exceptionCount];
        for (int j = 0; j < exceptionCount; ++j) {
            final int startPc = dataInputStream.readUnsignedShort();
            final int endPc = dataInputStream.readUnsignedShort();
            final int handlerPc = dataInputStream.readUnsignedShort();
            final int catchTypeIndex = dataInputStream.readUnsignedShort();
            exceptionTable[j] = new ExceptionTableEntry(startPc, endPc, handlerPc, catchTypeIndex, constantPool);
        }
        // Nested attributes use the same factory as top-level ones, so LineNumberTable and
        // LocalVariableTable get their typed classes and unknown names are skipped by length.
        final int attributeCount = dataInputStream.readUnsignedShort();
        attributes = new Attribute[attributeCount];
        for (int k = 0; k < attributeCount; ++k) {
            final int nameIndex;
            attributes[k] = Attribute.create(constantPool, nameIndex = dataInputStream.readUnsignedShort());
            attributes[k].parse(dataInputStream);
        }
    }
}
