/*
 * Builds, for each method block, two lists of byte distances: one locating every one-byte index
 * operand, and one locating every two-byte index operand and every non-zero exception catch index.
 * It then writes these lists after the inherited component header. Each block keeps one running
 * counter per list, and the counter moves over the block's bytes in layout order. When an index is
 * reached, the distance since the previous index is recorded, split into steps of 255.
 * addException must run for all classes before add, in the order the method blocks were filled,
 * because exception tables come before method bodies in each block.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.Statement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

public class ExtendedReferenceLocationComponent
                                          extends ExtendedComponent {

    public ExtendedReferenceLocationComponent(JCPackage[] packageTable,
                                              int blocks) {
        super(packageTable);
        // The array length is the number of method blocks; only block 0 is created here, and the
        // others are created on first use in add or addException.
        refBlocks = new ReferenceLocationBlock[blocks];
        refBlocks[0] = new ReferenceLocationBlock();
    }

    @Override
    public int dataSize() {
        // One byte for the block count, plus the two length-prefixed lists of each block.
        int size = 1;
        for (ReferenceLocationBlock block : refBlocks) {
            size += block.size();
        }
        return size;
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte[] array = super.toByteArray();
            dos.write(array, 0, array.length);
            // The block count takes one byte, as in the method component.
            dos.writeByte(refBlocks.length);
            for (ReferenceLocationBlock block : refBlocks) {
                array = block.toByteArray();
                dos.write(array, 0, array.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            return new byte[0];
        }
        assert size() == bos.size() : "size() != bos.size()";
        return bos.toByteArray();
    }

    /**
     * Moves both counters over the exception tables, which sit right after the handler_count byte
     * at the start of each block.
     */
    public void addException(JCClass jcclass) {
        if (Modifier.isInterface(jcclass.getAttributes())) {
            return;
        }
        Enumeration<JCMethod> eMethods = jcclass.methodElements();
        while (eMethods.hasMoreElements()) {
            JCMethod method = eMethods.nextElement();
            int blockIndex = method.getBlockIndex();
            ReferenceLocationBlock refBlock = null;
            // The block is created before the null check on the table, so a method without an
            // exception table still gets its block.
            if (refBlocks[blockIndex] == null) {
                refBlock = new ReferenceLocationBlock();
                refBlocks[blockIndex] = refBlock;
            }
            else {
                refBlock = refBlocks[blockIndex];
            }
            ExceptionTable e = method.getExceptionTable();
            if (e == null) {
                continue;
            }
            Enumeration<ExceptionTableEntry> eEntries = e.elements();
            while (eEntries.hasMoreElements()) {
                ExceptionTableEntry entry = eEntries.nextElement();
                // Each entry is counted as 8 bytes with its catch index at byte 6; only a non-zero
                // catch index is recorded as a two-byte reference.
                if (entry.getCatchIndex() != 0) {
                    // add one entry to the 2-byte refs list
                    refBlock.setF_byte2Offset
                        (refBlock.getF_byte2Offset() + 6);
                    // A distance of 255 or more is split into steps of 255: a counter of 260 gives
                    // 255 then 5, and exactly 255 gives 255 then 0, so a stored 255 is always
                    // followed by another entry.
                    while (refBlock.getF_byte2Offset() >= 255) {
                        refBlock.addTwoByteOffset(255);
                        refBlock.setF_byte2Offset(refBlock.getF_byte2Offset() - 255);
                    }
                    refBlock.addTwoByteOffset(refBlock.getF_byte2Offset());
                    // After recording, the counter holds the 2 bytes from the catch index to the
                    // end of the entry, so the next distance is measured from this catch index.
                    refBlock.setF_byte2Offset(2);
                }
                else {
                    refBlock.setF_byte2Offset
                        (refBlock.getF_byte2Offset() + 8);
                }
                // Exception tables hold no one-byte references, so the one-byte counter simply
                // skips the whole entry.
                refBlock.setF_byteOffset(refBlock.getF_byteOffset() + 8);
            }
        }
    }

    /**
     * Walks every method twice, first for one-byte index operands and then for two-byte ones; each
     * pass moves its own counter over the header, opcode and operand bytes.
     */
    public void add(JCClass jcclass) {
        if (Modifier.isInterface(jcclass.getAttributes())) {
            return;
        }
        Enumeration<JCMethod> eMethods = jcclass.methodElements();
        while (eMethods.hasMoreElements()) {
            JCMethod method = eMethods.nextElement();
            // The block index was set by ExtendedMethodComponent.assignAddresses, which must have
            // run first.
            int blockIndex = method.getBlockIndex();
            ReferenceLocationBlock refBlock = null;
            if (refBlocks[blockIndex] == null) {
                refBlock = new ReferenceLocationBlock();
                refBlocks[blockIndex] = refBlock;
            }
            else {
                refBlock = refBlocks[blockIndex];
            }
            // The method header holds no index operands and is stepped over.
            refBlock.setF_byteOffset
                (refBlock.getF_byteOffset()
                 + method.getMethodHeader().length);
            Enumeration<Statement> eStatements = method.statementElements();
            while (eStatements.hasMoreElements()) {
                Statement statement = eStatements.nextElement();
                Instruction inst = statement.getInstruction();
                // One byte for the opcode of each instruction.
                refBlock.setF_byteOffset(refBlock.getF_byteOffset() + 1);
                Enumeration<Operand> eOperands = inst.operandElements();
                while (eOperands.hasMoreElements()) {
                    Operand operand = eOperands.nextElement();
                    switch (operand.getType()) {
                      case 7: // one-byte index operand
                        // Example: a counter of 600 gives repeat 2 and remainder 90, so 255, 255
                        // and 90 are recorded.
                        if (refBlock.getF_byteOffset() >= 255) {
                            int repeat = refBlock.getF_byteOffset() / 255;
                            refBlock.setF_byteOffset(refBlock.getF_byteOffset()
                                                     % 255);
                            for (int i = 0; i < repeat; i++) {
                                refBlock.addOneByteOffset(255);
                            }
                        }
                        refBlock.addOneByteOffset(refBlock.getF_byteOffset());
                        // The counter restarts at the operand's own size, so the next distance is
                        // measured from the start of this operand.
                        refBlock.setF_byteOffset(operand.size());
                        break;
                      // Any other operand is only stepped over.
                      default:
                        refBlock.setF_byteOffset
                            (refBlock.getF_byteOffset() + operand.size());
                    }
                }
            }
        }

        // The second pass repeats the walk with the two-byte counter, which at this point already
        // includes the exception tables counted by addException.
        Enumeration<JCMethod> eMethods2 = jcclass.methodElements();
        while (eMethods2.hasMoreElements()) {
            JCMethod method = eMethods2.nextElement();
            int blockIndex = method.getBlockIndex();
            ReferenceLocationBlock refBlock = null;
            if (refBlocks[blockIndex] == null) {
                refBlock = new ReferenceLocationBlock();
                refBlocks[blockIndex] = refBlock;
            }
            else {
                refBlock = refBlocks[blockIndex];
            }
            refBlock.setF_byte2Offset
                (refBlock.getF_byte2Offset()
                 + method.getMethodHeader().length);
            Enumeration<Statement> eStatements = method.statementElements();
            while (eStatements.hasMoreElements()) {
                Statement statement = eStatements.nextElement();
                Instruction inst = statement.getInstruction();
                refBlock.setF_byte2Offset(refBlock.getF_byte2Offset()
                                                      + 1);
                Enumeration<Operand> eOperands = inst.operandElements();
                while (eOperands.hasMoreElements()) {
                    Operand operand = eOperands.nextElement();
                    switch (operand.getType()) {
                      case 8: // two-byte index operand
                        if (refBlock.getF_byte2Offset() >= 255) {
                            int repeat = refBlock.getF_byte2Offset() / 255;
                            refBlock.setF_byte2Offset(refBlock.getF_byte2Offset()
                                                      % 255);
                            for (int i = 0; i < repeat; i++) {
                                refBlock.addTwoByteOffset(255);
                            }
                        }
                        refBlock.addTwoByteOffset
                            (refBlock.getF_byte2Offset());
                        refBlock.setF_byte2Offset(operand.size());
                        break;
                      default:
                        refBlock.setF_byte2Offset
                            (refBlock.getF_byte2Offset() + operand.size());
                    }
                }
            }
        }
    }

    /**
     * Holds the two delta lists of one method block together with the running counters that add
     * and addException use to build them.
     */
    static class ReferenceLocationBlock {
        /* Offset to the absolute component size to the byte operands of
         instruction (pointers)*/
        protected Vector<Integer> ref1Vector = new Vector<>();

        /* Offset to byte2 operands of instructions (pointers) in this component.*/
        protected Vector<Integer> ref2Vector = new Vector<>();

        private int f_byteOffset = 1;   // one byte for one_byte_offset_count

        /**
         * Both counters start at the same position, just past the first byte of the block.
         */
        private int f_byte2Offset = f_byteOffset;

        void addOneByteOffset(int offset) {
            // Each delta must fit in one unsigned byte; callers split larger distances into steps
            // of 255 first.
            if (offset < 0 || offset > 0x00ff) {
                throw new IllegalArgumentException();
            }
            ref1Vector.addElement(Integer.valueOf(offset));
        }

        void addTwoByteOffset(int offset) {
            if (offset < 0 || offset > 0x00ff) {
                throw new IllegalArgumentException();
            }
            ref2Vector.addElement(Integer.valueOf(offset));
        }

        int getF_byteOffset() { return f_byteOffset; }

        void setF_byteOffset(int value) { f_byteOffset = value; }

        int getF_byte2Offset() { return f_byte2Offset; }

        void setF_byte2Offset(int value) { f_byte2Offset = value; }

        /**
         * Two 2-byte counts plus one byte per recorded delta.
         */
        int size() { return 4 + ref1Vector.size() + ref2Vector.size(); }

        byte[] toByteArray() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // Each list is written as a 2-byte count followed by one byte per delta.
                dos.writeShort(ref1Vector.size());
                for (Integer i : ref1Vector) {
                    dos.writeByte(i.intValue());
                }

                dos.writeShort(ref2Vector.size());
                for (Integer i : ref2Vector) {
                    dos.writeByte(i.intValue());
                }

                dos.flush();
            } catch (IOException ioe) {
                return new byte[0];
            }
            assert size() == bos.size() : "size() != bos.size()";
            return bos.toByteArray();
        }

        @Override public String toString() {
            final StringBuffer sb = new StringBuffer();
            // Prints each list as hex bytes, sixteen per line, and ends each list with a line
            // break.
            int count = 0;
            sb.append("byte index count: " +
                      ref1Vector.size() + Msg.eol);
            sb.append("// Offsets to Byte Indices[]: " + Msg.eol);
            for (Integer i : ref1Vector) {
                sb.append(" " + Msg.toHexString((byte)(i.intValue())));
                count++;
                if (count % 16 == 0) {
                    sb.append(Msg.eol);
                }
            }
            if (count % 16 != 0) {
                sb.append(Msg.eol);
            }
            count = 0;
            sb.append("byte2 index count: " +
                      ref2Vector.size() + Msg.eol);
            sb.append("// Offsets to Byte2 Indices[]: " + Msg.eol);
            for (Integer i : ref2Vector) {
                sb.append(" " + Msg.toHexString((byte)(i.intValue())));
                count++;
                if (count % 16 == 0) {
                    sb.append(Msg.eol);
                }
            }
            if (count % 16 != 0) {
                sb.append(Msg.eol);
            }
            return sb.toString();
        }
    }

    @Override public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        for (ReferenceLocationBlock block : refBlocks) {
            sb.append(block.toString());
        }
        return sb.toString();
    }

    protected ReferenceLocationBlock[] refBlocks;
}
