package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.SignaturePool;
import com.sun.javacard.jcasm.SortableVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains classes in ClassComponent
 */
public class ClassComponent extends Component {

    /**
     * Contains list of classes
     */
    protected SortableVector<JCClass> classVector;
    
    /**
     * Creates a new ClassComponent with a parent JCPackage
     */
    public ClassComponent(JCPackage jcp) {
        // The package is kept so the class layout can reach its signature pool.
        super(jcp);
        classVector = new SortableVector<JCClass>();
    }

    /**
     * Adds a class to the class vector
     */
    void add(JCClass jcc) {
        classVector.addElement(jcc);
    }

    /**
     * return the total size for the sigpool
     */
    private int assignTempAddresses() {
        // First pass: classes are laid out from address 0 only to fix their sizes. The return
        // value is not the end of that layout but the signature pool size plus its 2-byte count.
        // This is where the final layout starts.
        int addr = 0;
        JCClass jcc;
        classVector.sort();
        for (Iterator<JCClass> i = classVector.iterator(); i.hasNext();) {
            jcc = i.next();
            jcc.relocate(addr);
            addr += jcc.size();
        }
        return getParentPackage().getSignaturePool().getSize() + 2;
    }
    
    /**
     * Assign addresses for each class attached to this ClassComponent
     */
    void assignAddresses() {
        int addr = 0;
        Field f;
        JCClass jcc;
        Enumeration e;
        
        // For 2.2 packages the classes follow the signature pool and its count. With a pool of 10
        // bytes, the first class starts at 12.
        if (getParentPackage().is22Package())
            addr = assignTempAddresses();

        /* 
         * Final relocation
         */
        classVector.sort();
        // Final pass: classes sit back to back in sorted order. With sizes 8 and 5 starting at 12,
        // they land at 12 and 20.
        for (Iterator<JCClass> i = classVector.iterator(); i.hasNext();) {
            jcc = i.next();
            jcc.relocate(addr);
            addr += jcc.size();
            // Instance field offsets restart at 0 in every class. Static fields get no offset
            // here.
            int idx = 0;
            for (e = jcc.fieldElements(); e.hasMoreElements();) {
                f = (Field) e.nextElement();
                if (Modifier.isStatic(f.getAttributes())) {
                    continue;
                }
                f.relocate(idx);
                // Every instance field takes at least 2. A field of size 1 still advances the
                // offset by 2.
                idx += Math.max(2, f.size());
            }
        }
    }

    /**
     * Returns the size of the data part.
     */
    public int dataSize() {
        int s = 0;
        for (Iterator<JCClass> i = classVector.iterator(); i.hasNext();) {
            s += i.next().size();
        }
        if (getParentPackage().is22Package()) {
            // Must match the pool count and entries that toByteArray writes for 2.2 packages.
            s += (short) getParentPackage().getSignaturePool().getSize() + 2;
        }
        return s;
    }

    /**
     * Returns the contents of this component as a byte array according to the
     * Java Card Virtual Machine Specification
     */
    protected byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            byte header[] = super.toByteArray();

            // write header first
            dos.write(header, 0, header.length);

            
            if (getParentPackage().is22Package()) {
                // The pool is purged before its size is read, so the count written matches the
                // entries that follow.
                getParentPackage().purgeSignaturePool();
                SignaturePool sp = 
                    getParentPackage().getSignaturePool();
                dos.writeShort((short) sp.getSize());
                for (int j = 0; j < sp.methodSignaturePool.size(); j++) {
                    dos.write(sp.methodSignaturePool.elementAt(j).getData());
                }
            }
            
            // then the classes
            for (Iterator<JCClass> i = classVector.iterator(); i.hasNext();) {
                byte cba[] = i.next().toByteArray();
                dos.write(cba, 0, cba.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            // Callers get null rather than an exception when writing fails.
            return null;
        }

        // Only checked when assertions are enabled. It ties the size in the header to the bytes
        // actually produced.
        assert (size() == bos.size()) : "size() != bos.size()";
        return bos.toByteArray();
    }
    
    /**
     * Returns the whole component as string for debugging purposes.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        for (Iterator<JCClass> i = classVector.iterator(); i.hasNext();) {
            byte b[] = i.next().toByteArray();
            buf.append("Class: " + Msg.toHexString(b) + Msg.eol);
        }
        return buf.toString();
    }
    
    /**
     * Collects the offset of each class within the component data,
     * after the signature pool if there is one.
     *
     * @param map a map which receives the class names with their offsets
     */
    protected void getDebugOffsets(Map<String,Integer> map) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            if(getParentPackage().is22Package()) {
                getParentPackage().purgeSignaturePool();
                SignaturePool sp = getParentPackage().getSignaturePool();
                dos.writeShort((short) sp.getSize());

                for(int j = 0; j < sp.methodSignaturePool.size(); j++) {
                    dos.write(sp.methodSignaturePool.elementAt(j).getData());
                }
            }
                
            for(Iterator<JCClass> i = classVector.iterator();
                i.hasNext();){
                JCClass jcc = i.next();
                byte cba[] = jcc.toByteArray();
                    
                // The offset is taken before the class is written, so it marks the class start. It
                // is counted from the start of the data, without the 3-byte header.
                map.put(jcc.getName(), new Integer(dos.size()));
                dos.write(cba, 0, cba.length);
            }
        } catch(IOException ioe) {
            // On failure the map keeps only the offsets collected so far.
            return;
        }
    }
}
