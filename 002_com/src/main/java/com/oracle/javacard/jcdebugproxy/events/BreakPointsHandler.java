/*
 * Translates debugger breakpoint requests into card commands and card breakpoint hits into
 * debugger events, with a shared BreakPointsPool keyed by 24-bit location id. Setting a request
 * registers its filter in the pool, and a set-breakpoint command is sent only for the first
 * request at that location. Clearing removes the matching filters, and a clear command is sent
 * only when the location has none left. A hit is checked against every filter stored under its id,
 * and a count modifier can suppress the event and resume the VM instead. Clearing all breakpoints
 * goes through clearAllBreakpointsHandler, which may span several packets and keeps its progress
 * in state.args between calls.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BreakPointsHandler extends EventHandlerImpl {

    /**
     * Index of the location modifier inside a breakpoint filter.
     */
    final static byte LOCATION_MODIFIER = 7;
    protected BreakPointsPool locations;

    public BreakPointsHandler(BreakPointsPool locations) {
        Log.setLogLevel(8);
        this.locations = locations;
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state,
            DataOutputStream toVm) throws Exception {
        EncodingUtils utils = EncodingUtils.getInstance();
        Location loc = ((EventFilter.LocationModifier) filter.getModifier(LOCATION_MODIFIER)).location;

        // The location is initialised before its id is computed, because locationToId reads the
        // location's method and class.
        proxy.state().classes().initLocation(loc);
        Log.LOG(4, "BP:SET-BP:" + filter + " " + loc);
        // The request id is set to the location id, so a later clear request with this id finds
        // the same pool entry.
        filter.setID(BreakPointsPool.locationToId(loc));
        // register returns true only for a new location. A second request at the same place joins
        // the existing container, and no command is sent to the card.
        if (locations.register(loc, filter)) {
            Log.LOG(4, "BP:SET-BP-ON-CARD:" + filter + " " + loc);
            utils.encodeBreakPointRequest(toVm, loc);
            return ClassicPacketHandler.DeliveryType.NORMAL;
        }
        Log.LOG(4, "BP:ALREADY-SET-ON-CARD:" + filter + " " + loc);
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public void handleSetConfirmation(HandlerState state, DataInputStream fromVM, int length) throws IOException {
        int code;
        // Every confirmation byte must be 0x00 or 0x10. Any other byte aborts the read with
        // InvalidRequestException(24).
        for (int i = 0; i < length; i++) {
            code = fromVM.read() & 0xff;
            if (code == 0x10 || code == 0x00) {
                continue;
            } else {
                throw new InvalidRequestException(24);
            }
        }
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state,
            DataOutputStream toVm) throws Exception {
        // The removed filters are collected into a list that is also published in state.args under
        // "event-filters", the key the response side reads.
        ArrayList<EventFilter> filters = new ArrayList<EventFilter>();
        state.args.put("event-filters", filters);
        // unregister returns true only when the location's container has become empty. While other
        // requests remain there, the card breakpoint must stay, so nothing is encoded.
        if (locations.unregister(id, filters, new BreakPointsPool.IDFilter(id))) {
            EncodingUtils.getInstance().encodeBreakPoint(toVm, id);
            return ClassicPacketHandler.DeliveryType.IMMEDIATELY;
        }
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public void handleEventFromCard(final OnCardEvent event) throws IOException {
        // The hit location is mapped with the same function used at registration, so the lookup
        // finds every request set at that place.
        int id = BreakPointsPool.locationToId(event.location);
        Log.LOG(3, "handleEventFromCard - id: " + id);
        ArrayList<JDWPEvent> events = new ArrayList<JDWPEvent>();
        Set<EventFilter> requests = locations.getRequests(id);
        boolean resumeVM = false;
        // The pool returns its live set rather than a copy, so the set is locked while it is
        // iterated.
        synchronized (requests) {
            for (EventFilter filter : requests) {
                if (filter.filter(event)) {
                    // Count modifiers are decremented only for hits that suspended the VM. When
                    // the count says to skip, the loop stops, events already collected are dropped
                    // and the VM is resumed instead.
                    if (event.state == VmState.State.SUSPENDED && filter.hasCountModifier()) {
                        // Decrementing count which is in modifier
                        EventFilter.CountModifier cm = ((EventFilter.CountModifier) filter.getModifier(1));
                        cm.decrementCount();
                        if (cm.skipEventAndResumeVM()) {
                            resumeVM = true;
                            break;
                        }
                    }
                    Log.LOG(4, "BP:HIT-BP:" + filter + " " + event.location);
                    events.add(new JDWPEvent(event, filter));
                }
            }
        }
        // If no filter matched, an empty list is still passed to sendEventsToIDE with suspend
        // policy 2.
        if (resumeVM) {
            proxy.requestVMStateChange(VmState.State.RUNNING);
        } else {
            proxy.sendEventsToIDE((byte) 2, events);
        }
    }

    /**
     * Splits the locations into packets of at most 82 ids. Each packet holds a tag byte, a byte
     * counting the bytes after it, a 0x01 byte, and 3 bytes per id. For 100 locations, the first
     * packet carries 82 ids in 249 bytes with a length byte of 247, and the second carries 18 ids
     * in 57 bytes with a length byte of 55.
     */
    protected void sendBreakPoints(VMPacketHandler.CommandCode code, List<Location> locations) throws Exception {

        byte[] toVm = null;
        int length;
        int pos;
        int upper;
        int id;
        int size;

        for (int offset = 0; offset < locations.size(); offset += length) {
            length = Math.min(getNumberOfBpPerPacket(), locations.size() - offset);
            size = length * 3 + 0x01 + 0x02;
            // The buffer is reused only when the next packet has exactly the same size.
            toVm = ((toVm != null) && (toVm.length == size)) ? toVm : new byte[size];
            pos = 0;
            toVm[pos++] = (byte) code.getTag();
            toVm[pos++] = (byte) ((toVm.length - 2));
            toVm[pos++] = (byte) 0x01;
            upper = offset + length;
            for (int i = offset; i < upper; i++) {
                id = BreakPointsPool.locationToId(locations.get(i));
                // Each id is written as its low three bytes, most significant byte first.
                toVm[pos++] = (byte) (id >> 0x10);
                toVm[pos++] = (byte) (id >> 0x08);
                toVm[pos++] = (byte) id;
            }
            proxy.sendToVm(toVm, null);
        }
    }

    /**
     * Encodes at most one packet's worth of locations, starting at offset. It returns how many
     * were written, so the caller can advance its offset.
     */
    protected int encodeBreakPointCommands(VMPacketHandler.CommandCode code, DataOutputStream toVm,
            List<Location> locations, int offset) throws Exception {
        int length = Math.min(getNumberOfBpPerPacket(), locations.size() - offset);
        EncodingUtils utils = EncodingUtils.getInstance();
        utils.encodeBreakPoints(toVm, locations, offset, length);
        return length;
    }

    public final static int BREAKPOINT_COUNT = 82;

    private int getNumberOfBpPerPacket() {
        return BREAKPOINT_COUNT;
    }

    /**
     * Clears every breakpoint-kind request, possibly over several packets. The first call collects
     * the work, and later calls resume it from the values kept in state.args.
     */
    ClassicPacketHandler clearAllBreakpointsHandler = new ClassicPacketHandlerImpl(
            VMPacketHandler.CommandCode.CLEAR_EVENTS) {

        @Override
        public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm)
                throws Exception {
            Integer offsetRef = (Integer) state.args.get("breakpoints-offset");
            int offset = offsetRef == null ? 0 : offsetRef.intValue();
            List<Location> toRm = (List<Location>) state.args.get("breakpoints");
            List<EventFilter> filters = (List<EventFilter>) state.args.get("event-filters");

            // A null list means this is the first call for this request. unregisterAll removes
            // every breakpoint filter and fills toRm only with the locations whose containers
            // became empty.
            if (toRm == null) {
                toRm = new ArrayList<Location>();
                filters = locations.unregisterAll(toRm, new BreakPointsPool.KindFilter(Kind.BreakPoint));
                // INSERT THESE INFO, NEEDED WHEN PACKET IS YIELDED
                state.args.put("event-filters", filters);
                state.args.put("breakpoints", toRm);
                // When no location became empty, the card has nothing to clear and no packet is
                // sent.
                if (toRm.isEmpty()) {
                    return ClassicPacketHandler.DeliveryType.NONE;
                }
            }
            for (EventFilter filter : filters) {
                filter.state = EventFilter.State.DisablingInProcess;
            }
            offset += encodeBreakPointCommands(VMPacketHandler.CommandCode.CLEAR_EVENTS, toVm, toRm, offset);
            // UPDATE OFFSET
            state.args.put("breakpoints-offset", offset);
            // For 100 locations, the first call encodes 82 ids and returns NOT_COMPLETED with
            // offset 82. The second call encodes 18 ids and returns IMMEDIATELY with offset 100.
            return offset >= toRm.size() ? ClassicPacketHandler.DeliveryType.IMMEDIATELY
                    : ClassicPacketHandler.DeliveryType.NOT_COMPLETED;
        }

        @Override
        public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
            // Filters are marked Disabled only once the response to the final packet arrives.
            if (state.receipt == ClassicPacketHandler.DeliveryType.NOT_COMPLETED) {
                // MORE PACKETS OF THIS REQUEST ARE STILL TO COME.
                return;
            }

            List<EventFilter> lst = (List<EventFilter>) state.args.get("event-filters");
            for (Object o : lst) {
                EventFilter filter = (EventFilter) o;
                filter.state = EventFilter.State.Disabled;
            }
        }

    };

    /**
     * Drops every pool entry whose location belongs to one of the listed classes. No card command
     * is sent, and the removed filters are not reported to anyone.
     */
    void clearUnloadedBreakpoints(List<ClassDebugInfo> list) {
        final HashSet<Integer> unloaded = new HashSet<Integer>();
        for (ClassDebugInfo cl : list) {
            unloaded.add(cl.getClassID());
        }
        locations.clearLocations(new BreakPointsPool.Filter<Location>() {

            @Override
            public boolean accept(Location location) {
                return unloaded.contains(location.classId);
            }
        });
    }
}
