/*
 * Holds one event bound for the IDE: an on-card event paired with the Kind and request id of a
 * filter that matched it. convertEvent produces one JDWPEvent for each filter in a map that
 * accepts the event, and write serializes it as kind, request id, a fixed int, the location and,
 * for exceptions only, the exception instance and catch location.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.types.Location;
import com.sun.javacard.debugproxy.types.PacketElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

class JDWPEvent implements PacketElement {
    private int requestId;
    private OnCardEvent event;
    private Kind kind;
    
    public JDWPEvent(OnCardEvent event, EventFilter filter) {
        this(event, filter.getKind(), filter.getID());
    }
        
    public JDWPEvent(OnCardEvent event, Kind kind, int requestId) {
        this.event = event;
        this.kind = kind;
        this.requestId = requestId;
    }
    
    @Override
    public void read(DataInputStream in) throws IOException {
    }

    /**
     * Only Exception events carry extra data: an 'L' tag byte, the instance id and the catch
     * location, or an empty Location when none was parsed. Other kinds write only the common
     * header.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        Log.LOG(4, "JDWPEvent to IDE - requestId: " + requestId);
        
        out.writeByte(kind.code());
        out.writeInt(requestId);
        out.writeInt(-31);
        event.location.write(out);
        switch(kind) {
            case Exception: 
                out.writeByte('L');
                out.writeInt(event.exceptionInstance);
                if (event.catchLocation != null) {
                    event.catchLocation.write(out);
                } else {
                    (new Location()).write(out);
                }
                break ;
            default: 
                Log.LOG(4, "Unknown kind");
        }
    }
    
    public static Collection<JDWPEvent> convertEvent(
            OnCardEvent event, Map<Integer,EventFilter> filters) {
        return convertEvent(event, filters, new ArrayList<JDWPEvent>());
    }
    
    /**
     * Locks the map itself while iterating, so code changing the filters must lock the same
     * object. Two matching filters yield two events, in the map's iteration order, appended to
     * out.
     */
    public static Collection<JDWPEvent> convertEvent(
            OnCardEvent event, Map<Integer,EventFilter> filters, Collection<JDWPEvent> out) {
        synchronized(filters) {
            for (EventFilter filter: filters.values()) {
                if (filter.filter(event)) {
                    out.add(new JDWPEvent(event, filter));
                }
            }        
        }
        return out;
    }
}
