package com.sun.javacard.debugproxy.comm;

import com.sun.javacard.debugproxy.JDWPListener;

import java.io.Closeable;
import java.io.IOException;

/**
 * The debugger side of the proxy: JDWP packets to and from the IDE. run() reads packets and hands
 * them to the listener until the debugger goes away.
 */
public interface CommConnection extends Closeable, Runnable {

    void send(Packet packet) throws IOException;

    /**
     * Set this before run() starts; run() hands every packet it reads, and the final detach, to
     * this listener.
     */
    void setProxyListener(JDWPListener listener);

    /** Ends the session: the connection closes after the next reply is sent. */
    void stop() throws Exception;
}
