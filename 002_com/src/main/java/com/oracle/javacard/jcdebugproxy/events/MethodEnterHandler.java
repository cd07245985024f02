/*
 * Implements method-entry requests as breakpoints at bytecode offset 0 of every method in each
 * matching class, registered in the BreakPointsPool shared with other breakpoint handlers. Set and
 * clear requests may span several VM packets: the location list and the count already encoded are
 * kept in state.args between calls. classesAreLoaded adds entry breakpoints to newly loaded
 * classes for every method-entry filter already registered.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The handler handles <code>METHOD_ENTER</code> requests
 * It is implemented using method instruction breakpoints
 */
public class MethodEnterHandler extends BreakPointsHandler {
    
    public MethodEnterHandler(BreakPointsPool locations) {
        super(locations);
    }
    
    /**
     * Only the first call collects locations; no location means nothing is sent (NONE). If each
     * call encodes 12 of 30 locations, offsets go 12, 24, 36, returning NOT_COMPLETED twice and
     * then IMMEDIATELY.
     */
    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVm) throws Exception {
        Integer offsetRef = (Integer) state.args.get("breakpoints-offset");
        int offset = offsetRef == null ? 0 : offsetRef.intValue();
        ArrayList<Location> registered = (ArrayList<Location>) state.args.get("breakpoints");
        if (registered == null) {
            registered = new ArrayList<Location>();
            state.args.put("breakpoints", registered);
            locations.register(filter);
            updateMethodEntryRequest(registered, filter, 
                        proxy.state().classes().getClasses());
            if (registered.isEmpty()) {
                return ClassicPacketHandler.DeliveryType.NONE;
            }
        }
        offset += encodeBreakPointCommands(
                    VMPacketHandler.CommandCode.EVENTS, toVm, registered, offset);
        state.args.put("breakpoints-offset", offset);
        return offset >= registered.size() ? ClassicPacketHandler.DeliveryType.IMMEDIATELY : ClassicPacketHandler.DeliveryType.NOT_COMPLETED;
        
    }

    /**
     * The first call moves every location of filter id into toRm and marks its filters
     * DisablingInProcess; when no filter has that id, nothing is sent.
     */
    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state, DataOutputStream toVm) throws Exception {
        Integer offsetRef = (Integer) state.args.get("breakpoints-offset");
        int offset = offsetRef == null ? 0 : offsetRef.intValue();
        List<Location> toRm = (List<Location>) state.args.get("breakpoints");
        if (toRm == null) {
            toRm = new ArrayList<Location>();
            List<EventFilter> filters = locations.unregisterAll(toRm, new BreakPointsPool.IDFilter(id));
            state.args.put("breakpoints", toRm);
            if (filters.isEmpty()) {
                return ClassicPacketHandler.DeliveryType.NONE;
            }
            state.args.put("event-filters", filters);
            for (EventFilter filter : filters) {
                filter.state = EventFilter.State.DisablingInProcess;
            }
        }
        offset += encodeBreakPointCommands(
                    VMPacketHandler.CommandCode.EVENTS, toVm, toRm, offset);
        state.args.put("breakpoints-offset", offset);
        return offset >= toRm.size() ? ClassicPacketHandler.DeliveryType.IMMEDIATELY : ClassicPacketHandler.DeliveryType.NOT_COMPLETED;
    }

    @Override
    public void handleClearConfirmation(HandlerState state, DataInputStream fromVM, int length) throws Exception {
        super.handleClearConfirmation(state, fromVM, length);
    }
    
    /**
     * Only MethodEntry filters apply. Classes that are not ClassDebugInfoImpl, or are synthetic,
     * are skipped, and the filter is tested with an event holding only clInfo, so matching is per
     * class. Methods without bytecode get no breakpoint, and a location is added only when the
     * pool reports it newly registered, so it is not sent twice.
     */
    private void updateMethodEntryRequest(Collection<Location> registered, EventFilter filter, 
                                        Collection<ClassDebugInfo> classes) {
        OnCardEvent event = new OnCardEvent();
        Kind kind = filter.getKind();
        if (kind != Kind.MethodEntry) {
            return ;
        }
        for (ClassDebugInfo info : classes) {
            event.clInfo = info;
            if (!(info instanceof ClassFileTokens.ClassDebugInfoImpl)
                    || ((ClassFileTokens.ClassDebugInfoImpl)info).isSyntetic) {
                continue;
            }
            if (!filter.filter(event)) {
                continue;
            }
            for (MethodDebugInfo meth : info.getAllMethodInfo()) {
                if (meth.getCodeAttributeLength() == 0) {
                    continue ;
                }
                Location location = EncodingUtils.createLocation(info, meth, 0);
                if (locations.register(location, filter)) {
                    registered.add(location);
                }
            }
        }
    }
    
    public void classesAreLoaded(List<ClassDebugInfo> list) throws Exception {
        // A HashSet drops locations found by more than one filter, and all new locations go out in
        // one batch.
        HashSet<Location> newLocations = new HashSet<Location>();
        for (EventFilter filter : locations.getAllRequests( 
                new BreakPointsPool.KindFilter(Kind.MethodEntry)) ) {
            updateMethodEntryRequest(newLocations, filter, list);
        }
        if (!newLocations.isEmpty()) {
            sendBreakPoints(VMPacketHandler.CommandCode.EVENTS, 
                    new ArrayList<Location>(newLocations));
        }
    }
}
