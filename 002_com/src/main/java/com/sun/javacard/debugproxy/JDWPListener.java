/*
 * Callback receiving each incoming JDWP packet and notice of detachment.
 */
package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.comm.Packet;

public interface JDWPListener {
    void packetReceived(Packet packet);
    void detached();
}
