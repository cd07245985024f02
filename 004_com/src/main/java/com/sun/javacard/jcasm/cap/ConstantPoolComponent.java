package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * The constantpool component.
 */
public class ConstantPoolComponent extends Component {

    
    /* ****************************************************
     * The constant pool entries.
     * ****************************************************/
    protected Vector<Info> cpVector;



    /**
     * Constructs a constantpool component with an associated parent 
     * JCPackage object
     */
    public ConstantPoolComponent(JCPackage jcp) {
        super(jcp);
        cpVector = new Vector<Info>();
    }

    /**
     * Returns the contents of the constant pool.
     */

    public Vector<Info> getConstantPoolInfos() {
        // Returns the live vector, so changes made through it change this component.
        return cpVector;
    }

    /**
     * Adds a constant pool entry to the cpVector 
     */
    public void addConstantPoolEntry(Info cpi) {
        cpVector.addElement(cpi);
    }

    /**
     * Returns data size.  Overrides super method.
     */
    public int dataSize() {
        // Starts at 2 for the entry count written before the entries.
        int s = 2;
        for (Iterator<Info> i = cpVector.iterator();
             i.hasNext();) {
            s += i.next().size();
        }
        return s;
    }

    /**
     * Returns contents as array of bytes  Overrides super method.
     */
    protected byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte header[] = super.toByteArray();

            // write header first
            dos.write(header, 0, header.length);

            // write count
            // xxx: test for short overflow
            dos.writeShort(cpVector.size());

            // Entries are written in insertion order. Their position in cpVector is their pool
            // index.
            for (Iterator<Info> i = cpVector.iterator();
                 i.hasNext();) {
                // Each entry is serialized against the owning package.
                byte cpe[] = i.next().toByteArray(parentPackage);
                dos.write(cpe, 0, cpe.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            // Callers get null rather than an exception when writing fails.
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Adds a constant pool info to the constant pool.
     */
    public void add(Info cpi) {
        // Same effect as addConstantPoolEntry.
        cpVector.addElement(cpi);
    }

    /**
     * Creates the contents, according the spec, of the entry.
     */
    protected byte[] format(Info cpi) {
        // Always returns 4 bytes, with the type in byte 0. Any bytes a case does not set stay 0.
        int idx = 0;
        byte b[] = new byte[4];

        // index 0: type
        b[idx++] = (byte) cpi.getType();

        int addr = 0;
        switch (cpi.getType()) {
        case 1:
            // The 16-bit address is written big-endian. An address of 0x0234 gives bytes 0x02 and
            // 0x34.
            addr = cpi.resolve().getRelocAddr();

            // index 1: 0
            b[idx++] = 0;

            // index 2: address byte 1
            b[idx++] = (byte) ((addr >> 8) & 0xff);

            // index 3: address byte 2
            b[idx++] = (byte) ((addr) & 0xff);
            break;
        case 2:
        case 3:
        case 4:
            // index 1: 0
            b[idx++] = 0;

            // index 2: class
            b[idx++] = (byte) cpi.getClassToken();

            // index 3: token
            b[idx++] = (byte) cpi.resolve().getRelocAddr();
            break;
        case 5:
        case 6:
            // Entries that are not package internal leave bytes 1 to 3 as zero.
            if (cpi.isPackageInternal()) {
                // index 1: 0 .. 
                // index 2: high addy
                // index 3: low addy
                b[idx++] = 0;
                addr = cpi.resolve().getRelocAddr();

                b[idx++] = (byte) ((addr >> 8) & 0xff);
                b[idx++] = (byte) ((addr) & 0xff);
            }
            break;
        default:
            // Any type other than 1 to 6 is treated as an internal error.
            throw new InternalError();
        }
        return b;
    }

    /**
     * Returns the contents as string for debugging purposes  Overrides super method.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append("Count: " + cpVector.size() + Msg.eol);
        int i = 0;
        for (Iterator<Info> it = cpVector.iterator(); it.hasNext();) {
            byte b[] = it.next().toByteArray(parentPackage);
            buf.append("ConstantPool[" + i++ + "]: " + Msg.toHexString(b)
                       + Msg.eol);
        }
        return buf.toString();
    }
}
