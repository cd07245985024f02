package com.sun.javacard.debugproxy.comm;

/**
 * Receives the messages of a card VM connection and its start and end.
 */
public interface CommListener {

    /**
     * data is the body as [tag][len][payload], without the id in front.
     */
    void packetFromVMReceived(int id, byte[] data) throws Exception;

    void vmConnected();

    void vmDisconnected();
}
