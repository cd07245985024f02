/*
 * Concatenates input streams: read returns the next byte from the first added stream that still
 * yields one, so sources are consumed in the order they were added, and it returns -1 only when
 * all are exhausted or none were added.
 */
package com.sun.javacard.apdutool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MultiInputStream extends InputStream {
    private Vector<InputStream> streams = new Vector<InputStream>();

    @Override
    public int read() throws IOException {
        // Exhausted streams are asked again on every call and return -1 before the next stream is
        // tried.
        for (int i = 0; i < streams.size(); ++i) {
            int ret = streams.elementAt(i).read();
            if (ret >= 0) {
                return ret;
            }
        }
        return -1;
    }

    public void addStream(InputStream is) {
        streams.add(is);
    }
}
