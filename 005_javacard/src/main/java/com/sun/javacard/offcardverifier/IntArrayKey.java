/*
 * Wraps an int array as a hash key compared by contents, with a shared empty instance and a
 * constructor that prepends one value.
 */
package com.sun.javacard.offcardverifier;

final class IntArrayKey {

    int values[];
    static IntArrayKey empty = new IntArrayKey();

    IntArrayKey(int values[]) {
        this.values = values;
    }

    IntArrayKey() {
        this.values = new int[0];
    }

    /**
     * Builds a new array, so head 0 before {1,2} gives {0,1,2} and leaves rest unchanged.
     */
    IntArrayKey(int head, IntArrayKey rest) {
        values = new int[rest.values.length + 1];
        values[0] = head;
        System.arraycopy( rest.values, 0, values, 1, rest.values.length);
    }

    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IntArrayKey))
            return false;
        IntArrayKey other = (IntArrayKey)obj;
        return java.util.Arrays.equals(values, other.values);
    }

    /**
     * Folds values with factor 13, wrapping on overflow: {1,2} gives 13*1+2 = 15.
     */
    public final int hashCode() {
        int rv = 0;
        for (int i=0; i<values.length; i++)
            rv = 13 * rv + values[i];
        return rv;
    }

    /**
     * Empty keys print as an empty string, others as {1,2}.
     */
    public final String toString() {
        if (values.length == 0)
            return "";
        StringBuffer buffer = new StringBuffer(10);
        buffer.append('{');
        for (int i=0; i<values.length; i++) {
            if (i > 0)
                buffer.append(',');
            buffer.append(values[i]);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
