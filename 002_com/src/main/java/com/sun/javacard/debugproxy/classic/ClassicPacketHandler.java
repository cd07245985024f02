package com.sun.javacard.debugproxy.classic;

import java.io.DataOutputStream;

/**
 * A handler for the classic VM protocol. It builds the VM command itself and reports through
 * DeliveryType how the reply is delivered.
 */
public interface ClassicPacketHandler extends VMPacketHandler {
    public enum DeliveryType {
        NONE, // Delivery state unknown yet.
        NORMAL, // Send back normal reply according to VMPacketHandler
        // interface.
        IMMEDIATELY, // Send back reply immediately.
        NOT_COMPLETED, // Request has not been completed, don't call
        // processResponseData
    };

    public void init(ClassicProxyProtocol proxy);

    /**
     * Reads the IDE request from state.in and writes the VM command to toVM.
     */
    public DeliveryType handleRequest(HandlerState state, DataOutputStream toVM)
            throws Exception;
}
