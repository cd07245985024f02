/*
 * Handles single-step requests, keeping one current step filter at a time. Setting a step gives
 * the filter an ID made of the 0x2000000 bit and a running counter, replaces the current filter
 * and encodes the request. A clear is acted on only for the current filter's ID. Steps reported by
 * the card become SingleStep events with the same tagged ID and are sent to the IDE.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataOutputStream;
import java.util.Collections;
import java.util.logging.Logger;

public class StepHandler extends EventHandlerImpl {

    volatile EventFilter currentStepFilter = new EventFilter();
    private volatile int stepCounter = 0;

    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state, DataOutputStream toVM) throws Exception {
        if (currentStepFilter.getID() == id) {
            EncodingUtils.getInstance().encodeClearStepRequest(toVM, id);
            // The filter is marked as being disabled and passed back through the event-filters
            // argument; IMMEDIATELY is returned only in this case.
            currentStepFilter.state = EventFilter.State.DisablingInProcess;
            state.args.put("event-filters", Collections.singleton(currentStepFilter));
            return ClassicPacketHandler.DeliveryType.IMMEDIATELY;
        }
        return ClassicPacketHandler.DeliveryType.NONE;
    }


    @Override
    public void handleEventFromCard(OnCardEvent event) {
        currentStepFilter.state = EventFilter.State.EnablingInProcess;
        // OR-ing in the bit rebuilds the tagged form, so a card request id of 3 becomes 0x2000003,
        // the form that handleSetEventRequest assigns.
        JDWPEvent bp = new JDWPEvent(event, Kind.SingleStep, event.requestId | 0x2000000);
        if (DebugProxyMain.isInIdeDebugger()) {
            proxy.sendEventsToIDE((byte) 1, 
                                   Collections.singleton(bp));
        } else {
            proxy.sendEventsToIDE((byte) 2,                    
                                  Collections.singleton(bp)); 
        }
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVm) throws Exception {
        filter.setID(0x2000000 | ++this.stepCounter);
        // A step left active is only logged; the new filter replaces it anyway.
        if (currentStepFilter.state!=EventFilter.State.Disabled) {
            Logger.getAnonymousLogger().severe("ERROR:DOUBLE STEP_SETTING");
        }
        currentStepFilter = filter;
        EncodingUtils.getInstance().encodeStepRequest(toVm, proxy.state(), filter);
        return ClassicPacketHandler.DeliveryType.NORMAL;
    }

    @Override
    public synchronized void clear() throws Exception {
        super.clear();
        currentStepFilter = new EventFilter();
    }

}
