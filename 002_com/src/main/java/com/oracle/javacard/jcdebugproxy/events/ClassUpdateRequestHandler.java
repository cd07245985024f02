/*
 * Keeps the debugger's class-change requests and reacts to the card's package events. Add and
 * delete events are appended to the proxy's shared event queue, and add events are answered at
 * once with package info. The queue is processed only when a VM-state-change event arrives. At
 * that point each package is added to or removed from the class model, and matching class events
 * are sent to the IDE. The VM is resumed unless an event has a non-zero suspend policy; in that
 * case processing stops and the remaining events stay queued.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ClassUpdateRequestHandler extends EventHandlerImpl {

    private static final int ACTION_PACKAGE_ADDED = 0x00;
    private static final int ACTION_PACKAGE_DELETED = 0x01;
    private static final int ACTION_VM_STATE_CHANGED = 0x80;

    /**
     * Keyed by request id. Insertion order decides the order in which class events are produced.
     */
    private final LinkedHashMap<Integer, EventFilter> classChangeRequests
            = new LinkedHashMap<Integer, EventFilter>();

    private final IDEClassPath idePath;

    public ClassUpdateRequestHandler(IDEClassPath path) {
        this.idePath = path;
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleClearEventRequest(int id, HandlerState state,
            DataOutputStream toVM) throws Exception {

        synchronized (classChangeRequests) {
            // Only the local map changes; nothing is sent to the card.
            classChangeRequests.remove(id);
        }
        return ClassicPacketHandler.DeliveryType.NONE;
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state,
            DataOutputStream toVM) throws Exception {

        Log.LOG(4, "BP:SET-CUR(0x" + Integer.toHexString(filter.getID()) + "):" + filter);
        synchronized (classChangeRequests) {
            classChangeRequests.put(filter.getID(), filter);
        }
        // The request is recorded first, then the base handler deals with it.
        return super.handleSetEventRequest(filter, state, toVM);
    }

    @Override
    public void handleEventFromCard(OnCardEvent event) throws Exception {
        // Masking turns a byte of -128 into 128, so it can equal 0x80.
        if ((event.package_action & 0xff) == ACTION_VM_STATE_CHANGED) {
            handleEventsQueue();
        } else {
            String aid = Utils.canonize(event.package_aid);
            String ownerAid = Utils.canonize(event.package_owner_aid);

            Log.LOG(3, "handleEventFromCard " + event.package_action +
                    " id: " + event.package_index +
                    " aid: " + aid +
                    " owner: " + ownerAid);
            addToEventQueue(event);
            // Any action other than 0x00 is treated as a package deletion.
            if (event.package_action == ACTION_PACKAGE_ADDED) {
                boolean isDebuggable = isDebuggablePackage(aid, ownerAid);
                if (isDebuggable) {
                    // A debuggable package index goes in the first array, and any other index goes
                    // in the second.
                    proxy.sendPackageInfo(new byte[] {event.package_index}, new byte[0]);
                } else {
                    proxy.sendPackageInfo(new byte[0], new byte[] {event.package_index});
                }
            } else {
                // VM doesn't contain the package anymore
                proxy.state().classes().markPackageExistsInVM(event.package_index, false);
            }
        }
    }

    private boolean isDebuggablePackage(String aid, String ownerAid) {
        ClassFileTokens pack = idePath.getByAID(aid);
        // A package counts as debuggable only if it has debug info and its owner AID matches the
        // trustlet install AID. A null owner is never debuggable.
        boolean isOwnerDebuggedTA = (ownerAid != null) && ownerAid.equals(idePath.getTrustletInstallAID());
        boolean hasDebugInfo = (pack != null) && pack.hasDebugInfo();

        Log.LOG(3, "isDebuggablePackage: " + (hasDebugInfo && isOwnerDebuggedTA));
        return (hasDebugInfo && isOwnerDebuggedTA);
    }

    private void addToEventQueue(OnCardEvent event) {
        LinkedList<OnCardEvent> eventQueue = proxy.state().eventQueue();
        synchronized (eventQueue) {
            eventQueue.add(event);
        }
    }

    private OnCardEvent removeFromQueue() {
        LinkedList<OnCardEvent> eventQueue = proxy.state().eventQueue();
        OnCardEvent event;
        synchronized (eventQueue) {
            // Returns null when the queue is empty, which ends the processing loop.
            event = eventQueue.isEmpty() ? null : eventQueue.remove();
        }
        return event;
    }

    void handleEventsQueue() throws Exception {
        // Stays true until a class event needs the VM suspended. Because the resume happens in
        // finally, it also runs when an exception ends the loop while the flag is still true.
        boolean doResume = true;
        try {
            OnCardEvent event;
            while (doResume && ((event = removeFromQueue()) != null)) {
                String aid = Utils.canonize(event.package_aid);
                String ownerAid = Utils.canonize(event.package_owner_aid);

                Log.LOG(3, "handleEventsQueue " + event.package_action +
                        " id: " + event.package_index +
                        " aid: " + aid +
                        " owner: " + ownerAid);
                if (event.package_action == ACTION_PACKAGE_ADDED) {
                    boolean isDebuggable = isDebuggablePackage(aid, ownerAid);
                    if (isDebuggable) {
                        ClassFileTokens pack = idePath.getByAID(aid);
                        proxy.state().classes().addLoadedPackage(event.package_index, pack);
                        proxy.state().classes().resolveDirectSuperClasses();
                        // Class events are sent to the IDE before the package info for the same
                        // index.
                        doResume = classesAreLoaded(Arrays.asList(pack.getClasses()));
                        proxy.sendPackageInfo(new byte[] {event.package_index}, new byte[0]);
                    } else {
                        proxy.sendPackageInfo(new byte[0], new byte[] {event.package_index});
                    }
                } else {
                    // removePackage supplies the classes that were removed, so unload events can
                    // be matched against them.
                    doResume = classesAreUnloaded(proxy.state().classes().removePackage(event.package_index));
                }
            }

        } finally {
            if (doResume) {
                proxy.requestVMStateChange(VmState.State.RUNNING);
            }
        }
    }

    private boolean classesAreLoaded(List<ClassDebugInfo> list) throws Exception {
        int suspendPolicy;
        ArrayList<ClassEvent> events = new ArrayList<ClassEvent>();
        
        // Loaded events are collected before prepared events.
        filter(events, Kind.ClassLoaded, list);
        filter(events, Kind.ClassPrepared, list);
        
        suspendPolicy = 0;
        for (ClassEvent e : events) {
            Log.LOG(4, "CE:HIT-CUR:" + e);
            // The highest suspend policy wins. For policies 0, 2 and 1 the result is 2, and the VM
            // is left suspended.
            suspendPolicy = Math.max(suspendPolicy, e.suspendPolicy);
        }

        Log.LOG(3, "ClassUpdateRequestHandler.classesAreLoaded");
        for (Object elem : events) {
            Log.LOG(3, elem.toString());
        }

        // An empty event list is still sent, with policy 0.
        proxy.sendEventsToIDE((byte) suspendPolicy, events);
        return suspendPolicy == 0;
    }

    private List<ClassEvent> filter(List<ClassEvent> out, Kind kind, List<ClassDebugInfo> classes) {
        // One template event is reused, and only its class changes per match. Each filter and
        // class pair yields at most one event, but one class can match several filters.
        OnCardEvent template = new OnCardEvent();
        template.threadID = -31;

        synchronized (classChangeRequests) {
            for (EventFilter filter : classChangeRequests.values()) {
                for (ClassDebugInfo cl : classes) {
                    template.clInfo = cl;
                    if ((filter.getKind() == kind) && filter.filter(template)) {
                        ClassEvent clEvent = new ClassEvent(filter.getSuspendPolicy(), filter.getKind(), filter.getID(), cl);
                        Log.LOG(3, "filter add: " + kind.name() + " for " +cl.getClassName());
                        out.add(clEvent);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Sends unload events for the matching requests and returns true only when none of them asks
     * for suspension.
     */
    public boolean classesAreUnloaded(List<ClassDebugInfo> list) {

        // GO FOR ALL REQUESTS ON ANY CLASS  need to send the event...
        int suspendPolicy;
        ArrayList<ClassEvent> events = new ArrayList<ClassEvent>();
        filter(events, Kind.ClassUnloaded, list);

        suspendPolicy = 0;
        for (ClassEvent e : events) {
            suspendPolicy = Math.max(suspendPolicy, e.suspendPolicy);
        }

        proxy.sendEventsToIDE((byte) suspendPolicy, events);
        Log.LOG(3, "BP:HIT-CUR:END:" + (suspendPolicy == 0));
        return (suspendPolicy == 0);
    }

    @Override
    public synchronized void clear() throws Exception {
        super.clear();
        classChangeRequests.clear();
    }
}
