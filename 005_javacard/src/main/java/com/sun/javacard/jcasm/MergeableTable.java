package com.sun.javacard.jcasm;

import com.sun.javacard.util.CardUtils;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * A hash table that can merge in the entries of another table.
 *
 */
public final class MergeableTable extends Hashtable {

    /**
     * Merge a table, from the other table containing the same class of keys and
     * values. Keys must not already be present in this table.
     */
    public final void mergeFrom(Hashtable table) {
        // Locks the source table so it is not changed while its keys are enumerated.
        synchronized (table) {
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                Object value = table.get(key);
                // A duplicate key fails verification instead of silently replacing the existing
                // value.
                CardUtils.verify( get(key) == null, "get(key) != null");
                put(key, value);
            }
        }
    }
}
