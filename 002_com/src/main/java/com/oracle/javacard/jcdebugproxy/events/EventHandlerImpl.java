/*
 * Provides a default event handler that only tracks each filter's state: a set request marks the
 * filter as being enabled and parks it in the handler state, its confirmation marks it enabled,
 * and a completed clear disables the filters listed in the handler state. It asks for nothing to
 * be sent to the VM and ignores card events; subclasses can override any step and use the proxy
 * stored by init.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;

public class EventHandlerImpl implements EventHandler {
    
    public static final String EVENT_FILTERS_KEY = "event-filters";
    private static final String EVENT_FILTER_KEY = "event-filter";
    
    
    protected ClassicProxyProtocol proxy;

    @Override
    public void init(ClassicProxyProtocol p) {
        proxy = p;
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
            HandlerState state, DataOutputStream toVM) throws Exception {
        
         filter.state = EventFilter.State.EnablingInProcess;
    
        // handleSetConfirmation reads the filter back under this key, so it must receive the same
        // HandlerState; otherwise the lookup returns null and the state update throws
        // NullPointerException.
        state.args.put(EVENT_FILTER_KEY, filter);
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public void handleSetConfirmation(HandlerState s, DataInputStream fromVM, int length) throws Exception {
        
        EventFilter filter = (EventFilter) s.args.get(EVENT_FILTER_KEY);
        
        filter.state = EventFilter.State.Enabled;
    }

    @Override
    public void handleEventFromCard(OnCardEvent event) throws Exception {
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state, DataOutputStream toVM) throws Exception {
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public void handleClearConfirmation(HandlerState sstate, DataInputStream fromVM, int length) throws Exception {
        if (sstate.receipt == ClassicPacketHandler.DeliveryType.NOT_COMPLETED) return; // delivery not completed -> nothing to handle
        // The filters come from code that stored them under the public EVENT_FILTERS_KEY; if that
        // entry is missing, every filter keeps its state.
        Collection<EventFilter> filters = (Collection<EventFilter>) sstate.args.get(EVENT_FILTERS_KEY);
        if (filters != null) {
            for (EventFilter f : filters) {
                f.state = EventFilter.State.Disabled;
            }
        }
    }
    
    
    
    @Override
    public void clear() throws Exception {
        
    }
}
