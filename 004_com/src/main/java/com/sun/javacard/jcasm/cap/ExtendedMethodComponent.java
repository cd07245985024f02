/*
 * Packs the methods of every non-interface class into numbered method blocks and writes them after
 * the inherited component header. add fills the blocks first-fit, and each block holds at most 255
 * exception handlers and MAX_BLOCK_SIZE bytes. assignAddresses then gives every exception table
 * and method its offset inside its block and records the block index on each method, which the
 * reference-location component later reads. The output is a one-byte block count, then a four-byte
 * offset per block, then each block's bytes: its handler count, its exception tables and finally
 * its method bodies.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class ExtendedMethodComponent extends ExtendedComponent {

    public ExtendedMethodComponent(JCPackage[] packageTable) {
        super(packageTable);
        // Block 0 always exists, even for a package with no methods, so the block count written is
        // at least one.
        methodBlockVector.addElement(new MethodBlock());
    }

    @Override
    public int dataSize() {
        // One byte for the block count, four bytes of offset per block, then each block's bytes;
        // two blocks of 100 and 200 bytes give 1 + 8 + 300 = 309.
        int size = 1 + methodBlockVector.size() * 4;
        for (MethodBlock block : methodBlockVector) {
            size += block.size();
        }
        return size;
    }

    public void add(JCClass jcclass) {
        // Interface classes are skipped entirely and add nothing to any block.
        if (Modifier.isInterface(jcclass.getAttributes())) {
            return;
        }
        Enumeration<JCMethod> methods = jcclass.methodElements();
        while (methods.hasMoreElements()) {
            JCMethod method = methods.nextElement();
            boolean added = false;
            // First fit: a method goes into the earliest block that still has room for both its
            // handlers and its bytes, so a small later method can fill space left in an earlier
            // block.
            for (MethodBlock methodBlock : methodBlockVector) {
                if (methodBlock.checkAdd(method, false)) {
                    methodBlock.add(method);
                    added = true;
                    break;
                }
            }
            if (!added) {
                // Once the block limit is reached, an error is reported and the rest of this
                // class's methods are left out.
                if (methodBlockVector.size() == MAX_BLOCK_NUMBER) {
                    Msg.error(Msg.getMessage("package.7"));
                    return;
                }
                MethodBlock methodBlock = new MethodBlock();
                // Here checkAdd is called with error set only so that a method breaking a limit
                // even in an empty block gets reported; its result is ignored and the method is
                // added anyway.
                methodBlock.checkAdd(method, true);
                methodBlock.add(method);
                methodBlockVector.addElement(methodBlock);
            }
        }
    }

    /**
     * Must run after every add call, because the offsets depend on the final contents of each
     * block; block numbers follow the vector order.
     */
    void assignAddresses() {
        for (int i = 0; i < methodBlockVector.size(); i++) {
            methodBlockVector.get(i).assignAddresses(i);
        }
    }

    static class MethodBlock {
        private Vector<JCMethod> methodVector;

        private Vector<ExceptionTable> exceptionVector;

        private int handlerCount = 0;


        // one byte for handler_count
        private int size = 1;

        MethodBlock() {
            methodVector = new Vector<>();
            exceptionVector = new Vector<>();
        }

        /**
         * Tests whether the method fits without changing the block; when error is true, a failed
         * test is also reported through Msg.
         */
        boolean checkAdd(JCMethod method, boolean error) {
            ExceptionTable e = method.getExceptionTable();
            // handler_count is written as a single byte, so the running total may not pass 255; a
            // block holding 250 handlers rejects a method that brings 6.
            if (e != null && handlerCount + e.count() > 255) {
                if (error) {
                    Msg.error(Msg.getMessage("package.5"));
                }
                return false;
            }
            // A native method counts one byte more than method.size() because toByteArray writes
            // it as two bytes; this sum must match add and assignAddresses, or the size assertion
            // fails.
            int addedSize = (e != null ? e.size() : 0) + method.size() +
                    (Modifier.isNative(method.getAttributes()) ? 1 : 0);
            if (this.size + addedSize > MAX_BLOCK_SIZE) {
                if (error) {
                    Msg.error(Msg.getMessage("package.6"));
                }
                return false;
            }
            return true;
        }

        /**
         * Does no limit check of its own; callers run checkAdd first.
         */
        void add(JCMethod method) {
            ExceptionTable e = method.getExceptionTable();
            if (e != null) {
                handlerCount += e.count();
            }
            size += (e != null ? e.size() : 0) + method.size() +
                    (Modifier.isNative(method.getAttributes()) ? 1 : 0);
            // Exception tables are kept apart from the methods because the block places all tables
            // before all method bodies.
            if (e != null) exceptionVector.add(e);
            methodVector.addElement(method);
        }

        int size() { return size; }

        byte[] toByteArray() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // The order here must match assignAddresses: the handler count, then every
                // exception table, then every method in the order it was added.
                dos.writeByte(handlerCount);
                for (ExceptionTable tbl : exceptionVector) {
                    byte[] array = tbl.toByteArray();
                    dos.write(array, 0, array.length);
                }
                for (JCMethod m : methodVector) {
                    byte[] array = m.toByteArray();
                    // A native method is written as only its first byte followed by a zero byte,
                    // two bytes in total.
                    if (Modifier.isNative(m.getAttributes())) {
                        byte firstByte = array[0]; // newMethod_info
                        array = new byte[2];
                        array[0] = firstByte; // newMethod_info
                        // array[1] stays default to 0 (no extension)
                    }
                    dos.write(array, 0, array.length);
                }
                dos.flush();
            } catch (IOException ioe) {
                return new byte[0];
            }
            assert size() == bos.size() : "size() != bos.size()";
            return bos.toByteArray();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Handler count: " + handlerCount + Msg.eol);
            for (ExceptionTable tbl : exceptionVector) {
                sb.append(tbl.toString() + Msg.eol);
            }
            for (JCMethod method : methodVector) {
                sb.append(method.toString());
            }
            return sb.toString();
        }

        /**
         * Addresses are relative to the block start and follow the same order as toByteArray, so
         * each relocate call receives the byte position at which that table or method is written.
         */
        void assignAddresses(int blockIndex) {
            int address = 1; // address 0 holds handler_count
            for (ExceptionTable tbl : exceptionVector) {
                tbl.relocate(address);
                address += tbl.size();
            }
            for (JCMethod m : methodVector) {
                m.relocate(address);
                m.setBlockIndex(blockIndex);
                address += m.size()
                    + (Modifier.isNative(m.getAttributes()) ? 1 : 0);
            }
        }

        /**
         * Serializes the block again to map each method name to its byte offset in the block and
         * its block index; the offsets include the handler_count byte, as in assignAddresses.
         */
        void getDebugOffsets(Map<String, Integer[]> debugOffsets) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(handlerCount);
                for (ExceptionTable tbl : exceptionVector) {
                    byte[] array = tbl.toByteArray();
                    dos.write(array, 0, array.length);
                }
                for (JCMethod m : methodVector) {
                    byte[] array = m.toByteArray();
                    if (Modifier.isNative(m.getAttributes())) {
                        byte firstByte = array[0]; // newMethod_info
                        array = new byte[2];
                        array[0] = firstByte; // newMethod_info
                        // array[1] stays default to 0 (no extension)
                    }
                    debugOffsets.put(m.getName(), new Integer[] { dos.size(), m.getBlockIndex() });
                    dos.write(array, 0, array.length);
                }
            } catch (IOException ioe) {
                return;
            }
        }
    }

    /**
     * Byte limit for one block, checked by checkAdd.
     */
    public static final int MAX_BLOCK_SIZE = 0x0000ffff; // 2^16-1

    /**
     * Block limit; add stops placing methods once this many blocks exist.
     */
    public static final int MAX_BLOCK_NUMBER = 0x007F; // 2^7-1

    protected Vector<MethodBlock> methodBlockVector = new Vector<>();

    @Override
    protected byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        int[] blockOffsets = new int[methodBlockVector.size()];

        // Block offsets are counted from the block-count byte, so the first block starts right
        // after the offset table: with three blocks it starts at 1 + 12 = 13.
        int offset = 1 + methodBlockVector.size() * 4; // +1 for byte blockCount
        for (int i = 0; i < blockOffsets.length; i++) {
            blockOffsets[i] = offset;
            offset += methodBlockVector.get(i).size;
        }
        try {
            byte[] array = super.toByteArray();
            dos.write(array, 0, array.length);
            dos.writeByte(methodBlockVector.size());
            for (int i = 0; i < blockOffsets.length; i++) {
                dos.writeInt(blockOffsets[i]);
            }
            for (MethodBlock block : methodBlockVector) {
                array = block.toByteArray();
                dos.write(array, 0, array.length);
            }
            dos.flush();
        } catch (IOException ioe) {
            return new byte[0];
        }
        // The length written must equal size(), which ties dataSize to the serialized form.
        if (bos.size() != size()) throw new InternalError();
        return bos.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        for (MethodBlock block : methodBlockVector) {
            sb.append(block.toString());
        }
        return sb.toString();
    }

    /**
     * Fills m from every block in turn, keyed by method name.
     */
    protected void getDebugOffsets(Map<String, Integer[]> m) {
        for (MethodBlock block : methodBlockVector) {
            block.getDebugOffsets(m);
        }
    }

    public int getNumberOfBlocks() {
        return methodBlockVector.size();
    }

}
