/*
 * Holds one IDE request's state while it passes through a packet handler. This covers the request
 * ID, the handler, an input stream over the request body, a buffer for the reply, and an args map
 * that chain callbacks share across chunks. Any VM state change releases the latch, if one is set.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class HandlerState implements VMStateChangeListener {
    public final static int NO_DB_REQUEST_ID = -1;
    public final int idFromIde;
    public final VMPacketHandler handler;
    public HashMap<String, Object> args;
    public CountDownLatch lock;
    public ClassicPacketHandler.DeliveryType receipt;
    public DataInputStream in;
    public ByteArrayDataOutputStream out;

    public HandlerState(int idFromIde, DataInputStream in,
            VMPacketHandler handler) {
        args = new HashMap<String, Object>();
        this.idFromIde = idFromIde;
        this.in = in;
        this.out = new ByteArrayDataOutputStream();
        this.handler = handler;
    }

    public void stateChanged(short id, VmState.State from, VmState.State to, HandlerState state) {
        if (lock != null) {
            lock.countDown();
        }
    }
}
