/*
 * Stores event requests by 24-bit location id, with one container per id holding the location and
 * the set of filters set at it. register reports whether a location is new, and unregister reports
 * whether the last request at a location has gone. Breakpoint handlers use these two results to
 * decide when card commands are needed. Filter predicates choose which requests an operation
 * touches. Every public method is synchronized on the pool. Requests without a location share id 0
 * with a null location, and that entry is never removed by unregister or clearLocations.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.types.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BreakPointsPool {

    /**
     * Predicate that lets the pool's operations select which requests or locations they act on.
     */
    public static interface Filter<T> {

        public boolean accept(T value);
    }

    public static class KindFilter implements Filter<EventFilter> {

        private Kind kind;

        public KindFilter(Kind kind) {
            this.kind = kind;
        }

        @Override
        public boolean accept(EventFilter value) {
            return value.getKind() == kind;
        }
    }

    /**
     * Selects filters with a count modifier, so their counts can be reset together.
     */
    private static class CountBPFilter implements Filter<EventFilter> {

        @Override
        public boolean accept(EventFilter value) {
            return value.hasCountModifier();
        }
    }

    public static class IDFilter implements Filter<EventFilter> {

        private int requestID;

        public IDFilter(int requestID) {
            this.requestID = requestID;
        }

        @Override
        public boolean accept(EventFilter value) {
            return requestID == value.getID();
        }
    }

    /**
     * Returns a new set gathered across all locations, so callers may iterate it without holding
     * the pool lock.
     */
    public synchronized Set<EventFilter> getAllRequests(Filter<EventFilter> filter) {
        HashSet<EventFilter> retVal = new HashSet<EventFilter>();

        for (LocationContainer container : pool.values()) {
            for (EventFilter current : container.requests) {
                if (filter.accept(current)) {
                    retVal.add(current);
                }
            }
        }
        return retVal;
    }

    private static class LocationContainer {

        Location location;
        HashSet<EventFilter> requests = new HashSet<EventFilter>();

        public LocationContainer(EventFilter request, Location location) {
            this.location = location;
            requests.add(request);
        }
    }
    /**
     * Maps location id to its container; id 0 holds requests that have no location.
     */
    private HashMap<Integer, LocationContainer> pool = new HashMap<Integer, LocationContainer>();

    /**
     * Removes whole entries, including their filters. Entries with a null location are never
     * passed to the criteria.
     */
    public synchronized void clearLocations(Filter<Location> criteria) {
        Iterator<Map.Entry<Integer, LocationContainer>> i = pool.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, LocationContainer> e = i.next();
            Location location = e.getValue().location;
            if ((location != null) && criteria.accept(location)) {
                i.remove();
            }
        }
    }

    public synchronized List<EventFilter> unregisterAll(Collection<Location> outForUnregisteredLocations,
            Filter<EventFilter> filter) {
        List<EventFilter> retVal = new ArrayList<EventFilter>();
        // Iterates over a copy of the entries, because unregister may remove entries from the pool
        // during the loop.
        for (Map.Entry<Integer, LocationContainer> e : new ArrayList<Map.Entry<Integer, LocationContainer>>(
                pool.entrySet())) {
            // A location is reported only when its container became empty and was removed.
            if (unregister(e.getKey(), retVal, filter)) {
                outForUnregisteredLocations.add(e.getValue().location);
            }
        }
        return retVal;
    }

    public synchronized void clearAll() {
        pool.clear();
    }

    /**
     * Removes the accepted filters from the container for this id and copies them into the output
     * collection. It returns true, and drops the entry, only when the container is empty and has a
     * location.
     */
    public synchronized boolean unregister(int id, Collection<EventFilter> outForUnregistered,
            Filter<EventFilter> filter) {
        LocationContainer container = pool.get(id);
        if (container == null) {
            return false;
        }
        Iterator<EventFilter> i = container.requests.iterator();
        while (i.hasNext()) {
            EventFilter removed = i.next();
            if (filter.accept(removed)) {
                i.remove();
                outForUnregistered.add(removed);
            }
        }
        if (container.requests.isEmpty() && (container.location != null)) {
            pool.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Returns the container's live set, not a copy. An unknown id yields an immutable empty set.
     */
    public synchronized Set<EventFilter> getRequests(int id) {
        LocationContainer container = pool.get(id);
        Set<EventFilter> set;
        if (container == null) {
            set = Collections.emptySet();
        } else {
            set = container.requests;
        }
        return set;
    }
    private final static int NULL_LOCATION_ID = 0;

    /**
     * Computes the 24-bit id of the location: bits 16-23 hold the package ID,
     * the low 16 bits hold the bytecode offset (method code offset plus
     * location offset). Locations without a method get an id from the
     * off-card counter.
     *
     * @param location the location
     * @return the location id
     */
    public static int locationToId(Location location) {
        if (location.meth == null) {
            // Counter ids start at 0x1000000, above the 24-bit range used for real locations. Each
            // call returns a new one.
            return offCardId++;
        }
        final int offset = (int) (location.meth.getCodeOffset() + location.offset);
        // With package ID 2, method code offset 0x100 and location offset 0x10, the offset is
        // 0x110 and the id is 0x020110. Only the low 24 bits are kept.
        return (location.cl.getPackageID() << 0x10 | (offset & 0xffff)) & 0xffffff;
    }
    // offset of 24 bit codes for non existing locations
    private final static int EXTERNAL_BREAKPOINT_MASK = 0x1000000;
    private static volatile int offCardId = EXTERNAL_BREAKPOINT_MASK;

    /**
     * Register the event filter in the map.
     *
     * @param location
     *            the location of the request
     * @param request
     *            the event filter
     * @return true if location not already registered
     */
    public synchronized boolean register(Location location, EventFilter request) {
        int breakpointID = locationToId(location);
        return register(breakpointID, location, request);
    }

    /**
     * Restores the count of every request that has a count modifier, across all locations.
     */
    public synchronized void resetEventCountModifier() {
        for (EventFilter filter : getAllRequests(new CountBPFilter())) {
            ((EventFilter.CountModifier) filter.getModifier(1)).resetCount();
        }
    }

    /**
     * Requests without a location all go into the id-0 container.
     */
    public synchronized void register(EventFilter request) {
        register(NULL_LOCATION_ID, null, request);
    }

    /**
     * Register the event filter in the map.
     *
     * @param breakpointID
     *            the location id; off-card ids are not registered
     * @param location
     *            the location, or null for requests without a location
     * @param request
     *            the event filter
     * @return true if location not already registered
     */
    private synchronized boolean register(int breakpointID, Location location, EventFilter request) {
        // Ids from the counter have bit 24 set and are never stored. Returning false means no card
        // command is sent for them.
        if ((breakpointID & EXTERNAL_BREAKPOINT_MASK) != 0) {
            return false;
        }
        // For an existing id, the filter joins the set; adding the same filter twice leaves the
        // set unchanged.
        if (pool.containsKey(breakpointID)) {
            pool.get(breakpointID).requests.add(request);
            return false;
        } else {
            pool.put(breakpointID, new LocationContainer(request, location));
            return true;
        }
    }
}
