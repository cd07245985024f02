package com.sun.javacard.apdutool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class extends InputStream and allows to read sequentially
 * from multiple streams until the end of the last stream.
 * 
 */

public class MultiInputStream extends InputStream {

    private Vector streams;

    public MultiInputStream() {
        streams = new Vector();
    }
   
    /**
     * Each call reads from the first stream that still yields a byte. Streams that already
     * returned -1 are polled again, and -1 is returned only when all of them do.
     */
    public int read() throws IOException {
        
        for(int i=0;i<streams.size();i++) {
            int res = ((InputStream)streams.elementAt(i)).read();
            if( res >= 0 ) return res;
        }

        return -1;
    }

    public void addStream(InputStream is) {
        streams.add(is);
    }
}
