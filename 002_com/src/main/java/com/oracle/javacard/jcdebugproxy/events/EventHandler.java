package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface EventHandler {

    /**
     * Called once with the protocol before any request is handled.
     */
    void init(ClassicProxyProtocol classicProxyProtocol);

    /**
     * Called when an event filter is set; returns how the request is delivered to the VM.
     *
     * Important is, that the same filter object is available in {@link #handleSetConfirmation}.
     *
     */
    ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVM)
            throws Exception;

    /**
     * Called when the VM confirms the event request setting.
     *
     */
    void handleSetConfirmation(HandlerState state, DataInputStream fromVM, int length)
            throws Exception;

    /**
     * Handles event from card side - the proxy parses the event data
     * and creates model class, so plugins can process the events in easy way
     */
    void handleEventFromCard(OnCardEvent event) throws Exception;

    /**
     * The id is the one returned when the request was set. The return value says how the clear is
     * delivered to the VM.
     */
    ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state, DataOutputStream toVM) throws Exception;

    void handleClearConfirmation(HandlerState sstate, DataInputStream fromVM, int length) throws Exception;


    void clear() throws Exception;
}
