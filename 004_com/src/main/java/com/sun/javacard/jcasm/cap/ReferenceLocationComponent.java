/*
 * Builds the Reference Location Component, two lists of one-byte gaps that locate each one-byte
 * and each two-byte reference inside the method data. addException and add walk exception handler
 * entries and method bytecode, advancing two static counters that hold the distance walked since
 * the last recorded reference of each kind. dataSize and toByteArray then size and emit the lists.
 * The counters carry over from call to call and are reset only by the constructor, so calls must
 * come in the same order as the bytes they describe, and one instance's walk must finish before
 * another instance is created.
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
import java.util.Iterator;
import java.util.Vector;

public class ReferenceLocationComponent extends Component {

    /**
     * Gaps between successive one-byte reference locations, each 0 to 255; a gap of 255 or more is
     * stored as extra 255 entries.
     */
    protected Vector<Integer> ref1Vector = new Vector<Integer>();
    protected Vector<Integer> ref2Vector = new Vector<Integer>();
    /**
     * Bytes walked since the last one-byte reference was recorded; static, so it is shared by
     * every instance.
     */
    private static int f_byteOffset;
    private static int f_byte2Offset;

    public ReferenceLocationComponent(JCPackage jcpack) {
        super(jcpack);
        // Both counters start at 1 to count the handler count byte that opens the method data
        // before any exception table.
        f_byteOffset = 0x1;
        f_byte2Offset = f_byteOffset;
    }

    public void addOneByteOffset(int offset) {

        // A single entry is written as one byte, so larger gaps must be split by the caller before
        // this is reached.
        if (offset < 0 || offset > 255) {
            throw new IllegalArgumentException();
        }
        ref1Vector.addElement(new Integer(offset));
    }

    public void addTwoByteOffset(int offset) {
        // Same 0 to 255 range as the one-byte list, because each two-byte reference's gap is also
        // written as one byte.
        if (offset < 0 || offset > 255) {
            throw new IllegalArgumentException();
        }
        ref2Vector.addElement(new Integer(offset));
    }

    public int dataSize() {
        int sz = 4; // 4 bytes for two short counts

        // One byte per entry; for example 3 one-byte and 2 two-byte entries give 4 + 5 = 9.
        sz += ref1Vector.size() + ref2Vector.size();

        return sz;
    }

    public byte[] toByteArray() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            byte[] buf = super.toByteArray();
            dos.write(buf, 0, buf.length);

            // Each list is a short count followed by its entries, one byte each, one-byte list
            // first.
            dos.writeShort(ref1Vector.size());
            Iterator it = ref1Vector.iterator();
            while (it.hasNext()) {
                int i = (Integer) it.next();
                dos.writeByte(i);
            }

            dos.writeShort(ref2Vector.size());
            it = ref2Vector.iterator();
            while (it.hasNext()) {
                int i = (Integer) it.next();
                dos.writeByte(i);
            }
            dos.flush();

        } catch (IOException e) {
            // cannot happen
            return null;
        }
        assert size() == bos.size() : "size() != bos.size()";

        return bos.toByteArray();
    }

    /**
     * Records a two byte reference for each exception handler entry whose
     * catch type index is not 0, and advances the offsets past every
     * 8-byte exception handler entry.
     */
    public void addException(JCClass jcc) {

        if (Modifier.isInterface(jcc.getAttributes())) {
            return; // ignore interfaces
        }

        for (java.util.Enumeration e = jcc.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();

            ExceptionTable table = m.getExceptionTable();
            if(table==null)continue;
            for (Enumeration ex = table.elements(); ex.hasMoreElements();)//exception_table
            {
                ExceptionTableEntry erstr = (ExceptionTableEntry) ex.nextElement();
                if (erstr.getCatchIndex() != 0) {
                    // Adding 6 moves the counter to the catch type index inside the 8-byte entry.
                    // After recording, the counter is reset to 2, the index's own bytes, so the
                    // next gap counts from this reference's start.
                    f_byte2Offset += 6;
                    if (f_byte2Offset >= 255) {
                        // Example: a counter of 600 gives ntimes 2 and remainder 90, recorded as
                        // 255, 255, 90; exactly 255 gives 255 then 0.
                        int ntimes = f_byte2Offset / 255;
                        f_byte2Offset %= 255;
                        for (int kik = 0; kik < ntimes; ++kik) {
                            addTwoByteOffset(255);
                        }
                    }
                    addTwoByteOffset(f_byte2Offset);
                    f_byte2Offset = 0x02;
                } else {
                    f_byte2Offset += 8;
                }
                // The one-byte walk records nothing in exception tables, so it only skips each
                // whole entry.
                f_byteOffset += 8;
            }
        }
    }

    public void add(JCClass jcc) {

        if (Modifier.isInterface(jcc.getAttributes())) {
            return; // ignore interfaces
        }

        for (java.util.Enumeration e = jcc.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();

            byte[] f_method_header = m.getMethodHeader();
            // Header bytes hold no references and only lengthen the current gap.
            f_byteOffset += f_method_header.length;

            for (java.util.Enumeration e2 = m.statementElements(); e2.hasMoreElements();) {
                Statement jcs = (Statement) e2.nextElement();
                Instruction jcin = jcs.getInstruction();

                // One byte for the opcode before its operands.
                f_byteOffset++;
                for (java.util.Enumeration e4 = jcin.operandElements(); e4.hasMoreElements();) {
                    Operand op = (Operand) e4.nextElement();
                    switch (op.getType()) {
                        case 7:
                            /* 1 byte ref; gaps of 255 or more are split into 255 entries */
                            if (f_byteOffset >= 255) {
                                int ntimes = f_byteOffset / 255;
                                f_byteOffset %= 255;
                                for (int kik = 0; kik < ntimes; ++kik) {
                                    addOneByteOffset(255);
                                }
                            }
                            addOneByteOffset(f_byteOffset);

                            // The counter restarts at this operand's size, so the next gap is
                            // measured from the start of the operand just recorded.
                            f_byteOffset = op.size();

                            break;

                        default:
                            f_byteOffset += op.size();
                            break;
                    }
                }
            }
        }

        // Second pass over the same methods for two-byte references, using its own counter so the
        // two lists' gaps stay independent.
        for (java.util.Enumeration e = jcc.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();

            byte[] f_method_header = m.getMethodHeader();
            f_byte2Offset += f_method_header.length;

            for (java.util.Enumeration e2 = m.statementElements(); e2.hasMoreElements();) {
                Statement jcs = (Statement) e2.nextElement();
                Instruction jcin = jcs.getInstruction();

                f_byte2Offset++;
                for (java.util.Enumeration e4 = jcin.operandElements(); e4.hasMoreElements();) {
                    Operand op = (Operand) e4.nextElement();
                    switch (op.getType()) {

                        case 8:
                            /* 2 byte ref; gaps of 255 or more are split into 255 entries */
                            if (f_byte2Offset >= 255) {
                                int ntimes = f_byte2Offset / 255;
                                f_byte2Offset %= 255;
                                for (int kik = 0; kik < ntimes; ++kik) {
                                    addTwoByteOffset(255);
                                }
                            }
                            addTwoByteOffset(f_byte2Offset);

                            // As in the one-byte pass, the next gap is measured from the start of
                            // this operand.
                            f_byte2Offset = op.size();

                            break;

                        default:
                            f_byte2Offset += op.size();
                            break;

                    }
                }
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(super.toString());

        // Entries are printed 16 per line as hex; the byte cast keeps 0 to 255 values intact as
        // two hex digits.
        int counts = 0;
        sb.append("byte index count: " + ref1Vector.size() + Msg.eol);

        sb.append("// Offsets to Byte Indices[]: " + Msg.eol);
        Iterator it = ref1Vector.iterator();
        while (it.hasNext()) {
            int i = (Integer) it.next();

            sb.append(" " + Msg.toHexString((byte) i));
            if (++counts % 16 == 0) {
                sb.append(Msg.eol);
            }
        }
        // Ends a partly filled last line; a count that is a multiple of 16 already ended with a
        // line break.
        if (counts % 16 != 0) {
            sb.append(Msg.eol);
        }

        counts = 0;
        sb.append("byte2 index count: " + ref2Vector.size() + Msg.eol);
        sb.append("// Offsets to Byte2 Indices[]: " + Msg.eol);
        it = ref2Vector.iterator();
        while (it.hasNext()) {
            int i = (Integer) it.next();

            sb.append(" " + Msg.toHexString((byte) i));
            if (++counts % 16 == 0) {
                sb.append(Msg.eol);
            }
        }
        if (counts % 16 != 0) {
            sb.append(Msg.eol);
        }

        return sb.toString();
    }
}
