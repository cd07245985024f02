package com.sun.javacard.debugproxy.comm;

import java.io.Closeable;
import java.io.IOException;

/**
 * The card VM side of the proxy. Each message is a 16-bit id and the message body
 * ([tag][len][payload]); run() reads messages and hands them to the listener.
 */
public interface ClassicVMConnection extends Closeable, Runnable {

    /**
     * data is the whole body, [tag][len][payload]; the connection adds only the 16-bit id in
     * front.
     */
    void send(int id, byte[] data) throws IOException;

    void setListener(CommListener listener);
}
