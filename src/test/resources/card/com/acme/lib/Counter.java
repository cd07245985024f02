/*
 * Sample counter that adds a step to a short value and clamps the result at LIMIT.
 */
package com.acme.lib;

/** A bounded counter (sample library class). */
public class Counter {
    public static final short LIMIT = 100;

    private short value;

    public short increment(short by) {
        // The sum is cast to short before the comparison: value 90 with by 20 gives 110, which is
        // clamped to 100.
        if ((short) (value + by) > LIMIT) {
            value = LIMIT;
        } else {
            value += by;
        }
        return value;
    }

    public short getValue() {
        return value;
    }
}
