/*
 * Callback receiving a short code, the old and new VM states, and the request's HandlerState.
 */
package com.sun.javacard.debugproxy.classic;

public interface VMStateChangeListener {
    
    public void stateChanged(short code, VmState.State oldState, VmState.State newState, 
                                HandlerState args);
}
