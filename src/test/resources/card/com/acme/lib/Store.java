package com.acme.lib;

/** A small byte store with a counter of its writes (sample library class). */
public class Store {
    private byte[] data;
    private Counter writes = new Counter();

    public Store(short size) {
        data = new byte[size];
    }

    public short put(byte[] src, short off, short len) {
        // Always writes from index 0; len must not exceed the size given to the constructor.
        for (short i = 0; i < len; i++) {
            data[i] = src[(short) (off + i)];
        }
        // Returns the number of writes so far, capped at 100 by Counter.
        return writes.increment((short) 1);
    }

    public byte get(short index) {
        return data[index];
    }
}
