package com.oracle.javacard.tools.interfaces;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The debug proxy as a tool called from a host program: set up, then started with run().
 */
public interface DebugProxyToolInterface extends Runnable {

    void setDebugInfo(String fileName);

    void setPath(String path) throws IOException;

    void setPort(int port);

    void setVmHost(String vmHost);

    void setVmPort(int vmPort);

    void interrupt();

    void init(Logger log);
}
