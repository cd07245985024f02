/*
 * Tracks every pending request of one VM event kind in a single map and forwards only changes of
 * state to the VM. The first set request writes the kind byte and its arguments; later set
 * requests are only recorded and return NONE. A clear is written to the VM only when cleared
 * reports true, by default once the map is empty; otherwise it goes to the base handler. Events
 * from the card are matched against all recorded requests, and when none match the VM is asked to
 * return to RUNNING.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

public class StateEventHandler extends EventHandlerImpl {
    
    /**
     * Event kind byte written first in every set or clear message this handler sends.
     */
    private final byte kind;
    /**
     * Keyed by filter ID, so a repeated ID replaces the earlier filter; changes are made under
     * this map's own monitor.
     */
    private final LinkedHashMap<Integer, EventFilter> requests = new LinkedHashMap<>(); 
    
    public StateEventHandler(byte vmKind) {
        this.kind = vmKind;
    }
    
    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state, DataOutputStream toVM) throws Exception {
        EventFilter filter = null;
        boolean cleared;
        synchronized(requests) {
            // An unknown id gives null, yet the emptiness test still runs, so clearing with
            // nothing registered still writes a clear, with a null filter.
            filter = requests.remove(id);
            if (filter != null) {
                filter.state = EventFilter.State.Disabled;
            }
            cleared = cleared(filter);
        }
        if (cleared) {
            toVM.writeByte(kind);
            writeClearArguments(toVM, filter);
            return ClassicPacketHandler.DeliveryType.NORMAL;            
        } else {
            return super.handleClearEventRequest(id, state, toVM);
        }
    }
    
    protected boolean cleared(EventFilter filter) {
        return requests.isEmpty();
    }        
    
    @Override
    public void handleEventFromCard(OnCardEvent event) throws Exception {
        Collection<JDWPEvent> reported = JDWPEvent.convertEvent(event, requests);
        // no matching request: let the VM continue
        if (reported.isEmpty()) {
            proxy.requestVMStateChange(VmState.State.RUNNING);
        }        
        proxy.sendEventsToIDE((byte) 2, reported);        
    }
    
    protected boolean addRequest(EventFilter filter) {
        synchronized (requests) {
            boolean fst = requests.isEmpty();
            requests.put(filter.getID(), filter);            
            return fst;
        }
    }
    
    protected void writeClearArguments(DataOutputStream toVm, EventFilter filter) throws IOException {
    }

    protected void writeArguments(DataOutputStream toVm, EventFilter filter) throws IOException {
    }
    
    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVm) throws Exception {
        if (addRequest(filter)) {
            toVm.writeByte(kind);
            writeArguments(toVm, filter);
            return ClassicPacketHandler.DeliveryType.NORMAL;
        }
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public void clear() throws Exception {
        super.clear();
        synchronized (requests) {
            requests.clear();
        }
    }
}
