/*
 * Tracks method-exit requests in a map keyed by request id, while the VM sees only one shared
 * switch. The first request writes command byte 4 and a request counter for the VM, and later ones
 * send nothing. Clearing the last request writes byte 4 again. Card events are matched against all
 * stored filters; when none match, the VM is resumed.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;

import java.io.DataOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Handles method exit requests
 */
public class MethodExitHandler extends EventHandlerImpl {
    
    /**
     * Insertion order makes matched events appear in request order; the map's monitor guards it
     * and is also what convertEvent locks.
     */
    private final LinkedHashMap<Integer, EventFilter> methodExitRequests =
            new LinkedHashMap<Integer, EventFilter>();

    /**
     * The removed filter is marked Disabled; when the map becomes empty, only byte 4 is written
     * and NORMAL returned, otherwise the base class handles the clear.
     */
    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id,
            HandlerState state, DataOutputStream toVM)
            throws Exception {
        boolean isEmpty;
        synchronized (methodExitRequests) {
            EventFilter filter = methodExitRequests.remove(id);
            if (filter != null) {
                filter.state = EventFilter.State.Disabled;
            }
            isEmpty = methodExitRequests.isEmpty();
        }
        
        if (isEmpty) {
            toVM.writeByte(4);
            return ClassicPacketHandler.DeliveryType.NORMAL;
        } else {
            return super.handleClearEventRequest(id, state, toVM);
        }
    }

    @Override
    public void handleEventFromCard(OnCardEvent event) throws Exception {
        Collection<JDWPEvent> reported = JDWPEvent.convertEvent(
                event, methodExitRequests);
        // With no matching filter the VM is resumed, and the possibly empty collection is still
        // passed to sendEventsToIDE.
        if (reported.isEmpty()) {
            proxy.requestVMStateChange(VmState.State.RUNNING);            
        }
        proxy.sendEventsToIDE((byte) 2, reported);
    }

    /**
     * Only the first filter reaches the VM; later filters return NONE because the card is already
     * reporting exits.
     */
    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
            HandlerState state, DataOutputStream toVm) throws Exception {
        boolean wasEmpty;
        synchronized (methodExitRequests) {
            wasEmpty = methodExitRequests.isEmpty();
            methodExitRequests.put(filter.getID(), filter);
        }
        if (wasEmpty) {
            toVm.writeByte(4);
            toVm.writeShort((short)proxy.state().getNextRequestCounter());
            return ClassicPacketHandler.DeliveryType.NORMAL;
        } else {
            return ClassicPacketHandler.DeliveryType.NONE;
        }
    }

    /**
     * Like handleClearEventRequest, but the empty case also writes a request counter, and
     * remaining filters result in NONE rather than delegation.
     */
    public ClassicPacketHandler.DeliveryType clearMethodExit(int id, HandlerState state,
            DataOutputStream toVm) throws Exception {
        boolean isEmpty;
        synchronized (methodExitRequests) {
            methodExitRequests.remove(id);
            isEmpty = methodExitRequests.isEmpty();
        }
        if (isEmpty) {
            toVm.writeByte(4);
            toVm.writeShort((short)proxy.state().getNextRequestCounter());
            return ClassicPacketHandler.DeliveryType.NORMAL;
        } else {
            return ClassicPacketHandler.DeliveryType.NONE;
        }
    }
    
    /**
     * Synchronized on this handler, while the other methods lock the map.
     */
    @Override
    public synchronized void clear() throws Exception {
        super.clear();
        methodExitRequests.clear();
    }    
}
