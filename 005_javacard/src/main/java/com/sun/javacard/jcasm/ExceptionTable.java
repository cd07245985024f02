package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the exception table associated with a method.
 *
 */

public final class ExceptionTable {

    /**
     * This is the actual exception entries held by the table.  Each
     * entry is an instance of ExceptionEntry.
     */
    private Vector handlers; 

    /**
     * This is the relocated offset of the exception table.
     */
    private int length;

    /**
     * true once the table has been relocated.
     */
    private boolean relocated;

    /**
     * Constructs an ExceptionTable object.  The exception table is
     * initially empty.
     *
     * @param method the method to which this exception table
     *     belongs (unused)
     */
    ExceptionTable(MethodInfo method/*UNUSED*/) {
        handlers = new Vector();
    }

    /**
     * Adds an exception handler to the exception table.
     *
     * @param exceptionHandler the handler for this exception
     */
    public final void addHandler(ExceptionEntry exceptionHandler) {
        handlers.addElement(exceptionHandler);
    }

    /**
     * Returns the handlers contained in this table.
     *
     * @return the enumeration for a vector of handlers
     */
    public final Enumeration getHandlers() {
        // Enumerates the live handler list in insertion order.
        return handlers.elements();
    }

    /**
     * Gets the byte length of the exception table: (number of
     * handlers * 8 bytes).
     *
     * @return the length of this exception table in bytes
     */
    public final int getByteLength() {
        // Each handler takes 8 bytes, so 3 handlers give 24.
        return handlers.size() << 3;
    }

    /**
     * Gets the number of exception handlers in the exception table.
     *
     * @return handles count of this exception table
     */
    public final int getCount() {
        return handlers.size();
    }

    /**
     * Relocate this exception table by remembering <code>index</code>.
     *
     * @param index the offset where this exception table is placed
     */
    public final void relocate(int index) {
        // Despite the field name, this stores the table's placement offset.
        length = index;
        relocated = true;
    }

    /**
     * Returns relocated index for this exception table.
     *
     * @return The relocated offset
     */
    public final int getOffset() {
        // Reading the offset before relocate fails the check.
        CardUtils.check(relocated, "!relocated");
        return length;
    }

    /**
     * Resolves symbolic labels of every handler using
     * <code>symbolTable</code>, then marks each handler that is not
     * enclosed by a later handler as outermost.
     *
     * @param symbolTable the Hashtable containing the label and
     *                        offset mapping for the code array
     */
    protected final void resolveLabels(Hashtable symbolTable) {
        // An empty table needs neither label resolution nor nesting analysis.
        if ( handlers.size() == 0 ) {
            return;
        }

        // This vector is never read.
        Vector exceptions = new Vector(handlers.size());
        for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
            ExceptionEntry handler = (ExceptionEntry) e.nextElement();
            // Every handler's labels must be resolved before comparing ranges, since the
            // comparison uses the resolved pcs.
            handler.resolveLabels(symbolTable);
        }
        // A handler is outermost unless some later handler covers its whole range. Example:
        // handler 0 at [10,20) with handler 1 at [5,30) makes handler 0 not outermost, while
        // handler 1 stays outermost because no later one covers it.
        for (int i = 0; i < handlers.size(); i++) {
            boolean outermost = true;
            ExceptionEntry thisHandler = (ExceptionEntry) handlers.get(i);
            for (int j = i + 1; j < handlers.size(); j++) {
                ExceptionEntry thatHandler = 
                    (ExceptionEntry) handlers.get(j);
                if (thatHandler.getStartPc() <= thisHandler.getStartPc() &&
                    thatHandler.getStartPc() + thatHandler.getLength() >= 
                    thisHandler.getStartPc() + thisHandler.getLength()) {
                    outermost = false;
                }
            }
            thisHandler.outermost = outermost;
        }
    }

    /**
     * Returns the binary representation of the exception table: the
     * 8-byte encodings of all handlers, in order.
     *
     * @return the exception table as byte array
     */
    public final byte[] toBytes() {
        // Assumes every handler encodes to exactly 8 bytes, matching getByteLength.
        byte[] bytes = new byte[getByteLength()];
        int off = 0;
        for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
            ExceptionEntry handler = (ExceptionEntry) e.nextElement();
            byte[] es = handler.toBytes();
            System.arraycopy(es, 0, bytes, off, es.length);
            off += es.length;
        }
        return bytes;
    }

    /** 
     * Returns a string representation of this object.
     *
     * @return a string representation of an exception table
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(".exceptionTable {" + Formatter.lineSeparator);
        for (Enumeration e = handlers.elements(); e.hasMoreElements();) {
            ExceptionEntry handler = (ExceptionEntry) e.nextElement();
            buffer.append(handler.toString() + Formatter.lineSeparator);
        }
        buffer.append("}");

        return buffer.toString();
    }
}
