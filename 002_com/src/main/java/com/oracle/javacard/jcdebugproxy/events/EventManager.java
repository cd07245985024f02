/*
 * Translates debugger event requests into VM packets and routes VM event packets back to per-kind
 * handlers. A set request from the IDE is parsed by handleRequest into an EventFilter (kind,
 * suspend policy, modifiers), handed to the handler mapped to its Kind, and confirmed in
 * processResponseData, which marks the filter Enabled and returns its ID. Clear requests follow
 * the same pattern through clearHandler. Packets from the card enter parsePacketFromCard: state
 * changes update VmState, wake waiting listeners and are dispatched by the on-card kind code,
 * while stack replies fill the VM stack. BreakPointsPool is shared by the breakpoint and
 * method-entry handlers.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VMStateChangeListener;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Reads/writes events info during transaction with ide
 */
public class EventManager extends ClassicPacketHandlerImpl implements PackageEventListener {
    
    /**
     * Tags of the modifiers read in parseSetRequest; tags without a named constant are matched
     * there as literal cases.
     */
    static final byte COUNT_MODIFIER = 1;
    static final byte LOCATION_MODIFIER = 7;
    static final byte EXCEPTION_MODIFIER = 8;
    static final byte STEP_MODIFIER = 10;
    public static final byte VM_DISCONNECTED = 100;
    
    /**
     * Event kind codes sent by the card in a STATE_CHANGED packet; they also index byVmCode, so
     * valid codes run from 0 to 6.
     */
    static final byte KIND_REQUEST = 0;
    static final byte KIND_BREAKPOINT = 1;
    static final byte KIND_STEP = 2;
    static final byte KIND_METHOD_ENTER = 3;
    static final byte KIND_METHOD_EXIT = 4;
    static final byte KIND_EXCEPTION = 5;
    static final byte KIND_CLASS_EVENT = 6;
    
    /**
     * Two lookup tables for the same handler objects: byIdeCode is keyed by the IDE's Kind,
     * byVmCode by the card's kind byte; a handler set with the two-argument set is reachable only
     * from the IDE side.
     */
    private static class EventHandlers {
        public static final EventHandler NONE = new EventHandlerImpl();
        private EnumMap<Kind,EventHandler> byIdeCode = new EnumMap<Kind, EventHandler>(Kind.class);
        /**
         * Sized for kind codes 0..6; get(int) with any other code, including a negative byte,
         * throws ArrayIndexOutOfBoundsException.
         */
        private EventHandler[] byVmCode = new EventHandler[7];
        public synchronized void set(Kind kind, EventHandler handler) {
            byIdeCode.put(kind, handler);
        }
        
        /**
         * Returns NONE instead of null so callers can invoke the handler without a null check.
         */
        public synchronized EventHandler get(Kind kind) {
            EventHandler retVal = byIdeCode.get(kind);
            return retVal == null ? NONE : retVal;
        }
        
        public synchronized EventHandler get(int code) {
            EventHandler retVal = byVmCode[code];
            return retVal == null ? NONE : retVal;
        }
        
        public synchronized void set(Kind kind, int vmCode, EventHandler handler) {
            byIdeCode.put(kind, handler);
            byVmCode[vmCode] = handler;
        }
        
        /**
         * A handler registered under several kinds appears several times in values(), so its init
         * runs once per kind.
         */
        public synchronized void init(ClassicProxyProtocol proxy, BreakPointsPool locations) {
            for (EventHandler handler : byIdeCode.values()) {
                handler.init(proxy);
            }
        }
    }
        
    /**
     * Shared with the breakpoint and method-entry handlers, so all breakpoint locations live in
     * one pool.
     */
    private final BreakPointsPool locations = new BreakPointsPool();
    private ClassicProxyProtocol proxy;
    /**
     * One-shot listeners waiting for the VM to reach RUNNING or SUSPENDED; setNewState notifies
     * and empties the matching set.
     */
    private Set<VMStateChangeListener> runningListeners = Collections.synchronizedSet(new HashSet<VMStateChangeListener>());
    private Set<VMStateChangeListener> suspendinglisteners = Collections.synchronizedSet(new HashSet<VMStateChangeListener>());
    private EventHandlers handlers = new EventHandlers();
    private BreakPointsHandler breakpoints = new BreakPointsHandler(locations);
    private ClassUpdateRequestHandler classRequests;
    private StepHandler stepping = new StepHandler();
    private MethodEnterHandler methodEnter = new MethodEnterHandler(locations);
    /**
     * Handles CLEAR_EVENTS from the IDE; it can be called again for the same request, so the first
     * call stores the handler and request id in state.args and later calls reuse them.
     */
    private ClassicPacketHandler clearHandler = new ClassicPacketHandlerImpl(VMPacketHandler.CommandCode.CLEAR_EVENTS)  {
            @Override
            public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
                EventHandler handler = (EventHandler) state.args.get("event-handler");
                 int id;
                if (handler == null) {
                    Kind kind = Kind.find(state.in.readByte());
                    id = state.in.readInt();
                    // This goes through the NONE fallback, so an unmapped kind gets the no-op
                    // handler here.
                    handler = handlers.get(kind);
                    state.args.put("event-handler", handler);
                    state.args.put("event-request-id", id);
                } else {
                     id = (Integer)state.args.get("event-request-id");
                }
                return handler.handleClearEventRequest(id, state, toVm);
            }
            
            @Override
            public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
                EventHandler handler = (EventHandler) state.args.get("event-handler");
                handler.handleClearConfirmation(state, in, length);
            }
                
        };

    /**
     * The VM is resumed first, then the pool and every handler in byVmCode are cleared, then a
     * CLEAR_EVENTS packet is sent; handlers with only an IDE kind, such as methodEnter, are not
     * cleared here, and one handler's exception does not stop the others.
     */
    public void clearAll() {
        // Resume the VM before clearing the events
        try {
            if (proxy.state().getState() != VmState.State.RUNNING) {
                proxy.requestVMStateChange(VmState.State.RUNNING);
            }
            locations.clearAll();
            for (EventHandler handler : handlers.byVmCode) {
                if (handler != null) {
                    try {
                        handler.clear();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Uses the tag, length, payload layout also built in requestVMStateChange: length 1
            // followed by one zero byte.
            byte[] data = {((byte)VMPacketHandler.CommandCode.CLEAR_EVENTS.getTag()), 1, 0};
            proxy.sendToVmSync(data);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void syncQueue() throws Exception {
        classRequests.handleEventsQueue();
    }

    /**
     * ClassLoaded, ClassPrepared and MethodEntry get no VM code, so card events with kind 0 or 3
     * fall to the NONE handler; card class events go to classRequests through KIND_CLASS_EVENT.
     * Registering as a package listener brings classesAreLoaded and classesAreUnloaded calls.
     */
    public EventManager(ClassicProxyProtocol vmProxy) {
        super(VMPacketHandler.CommandCode.EVENTS);
        this.proxy = vmProxy;
        this.classRequests = new ClassUpdateRequestHandler(vmProxy.getIDEClassPath());
        handlers.set(Kind.BreakPoint, KIND_BREAKPOINT, breakpoints);
        handlers.set(Kind.SingleStep, KIND_STEP, stepping);
        handlers.set(Kind.ClassLoaded, classRequests);
        handlers.set(Kind.ClassPrepared,  classRequests);
        handlers.set(Kind.ClassUnloaded, KIND_CLASS_EVENT, classRequests);
        handlers.set(Kind.Exception, KIND_EXCEPTION, new ExceptionHandler());
        handlers.set(Kind.MethodExit, KIND_METHOD_EXIT, new StateEventHandler(KIND_METHOD_EXIT));        
        handlers.set(Kind.MethodEntry, methodEnter);
        vmProxy.state().classes().addPackageEventListener(this);
    }
    
    /**
     * Must run before any request is handled, because handlers only get the proxy here.
     */
    @Override
    public void init(ClassicProxyProtocol proxy) {
        super.init(proxy);
        handlers.init(proxy, locations);
    }
    
    // returns request ID
    public int requestVMStateChange(VmState.State state, 
            VMStateChangeListener handler, 
            DataOutputStream out) throws Exception {
        // The counter is cut to 16 bits and the returned id is unsigned: counter 40000 becomes
        // short -25536, written as such, and 0xFFFF & -25536 returns 40000.
        short id = (short) proxy.state().getNextRequestCounter();
        // When resuming from SUSPENDED while a step filter is still being enabled, the step
        // request is sent synchronously before the state change is written, so the VM receives the
        // step first.
        if (proxy.state().getState() == VmState.State.SUSPENDED 
                && state == VmState.State.RUNNING 
                && stepping.currentStepFilter.state == EventFilter.State.EnablingInProcess) {
            ByteArrayDataOutputStream stepOut = new ByteArrayDataOutputStream();
            stepOut.write(VMPacketHandler.CommandCode.EVENTS.getCode());
            // Placeholder patched below: the length excludes the two header bytes, so a 12-byte
            // packet gets 10.
            stepOut.write(0); // length
            EncodingUtils.getInstance().encodeStepRequest(stepOut, proxy.state(), stepping.currentStepFilter);
            byte[] data = stepOut.toByteArray();
            data[1] = (byte) (data.length - 2);
            proxy.sendToVmSync(data);
        }
        // The listener goes into the set for the target state and is notified once, on the next
        // matching setNewState.
        if (handler != null) {
            (state == VmState.State.RUNNING ? runningListeners : suspendinglisteners).add(handler);
        }
        out.writeByte(state.getCode());
        out.writeShort(id);
        return 0xFFFF & id;
    }
    
    /**
     * UNCHANGED returns false and leaves state and listeners untouched; otherwise VmState is
     * suspended or resumed, the state is stored, and the matching listener set is notified and
     * emptied. Returns true only if some listener was waiting.
     */
    public boolean setNewState(VmState.State newState, int requestId, int changeId) {
        if (newState == VmState.State.UNCHANGED) {
            return false;
        }
        Log.LOG(3, "*setNewState:"+ proxy.state().getState() + " -> " + newState);
        Set<VMStateChangeListener> set = newState == VmState.State.RUNNING ? 
                                    runningListeners : suspendinglisteners;
        if (newState == VmState.State.SUSPENDED) {
            proxy.state().suspend();
        }
        if (newState == VmState.State.RUNNING) {
            proxy.state().resume();
        }
        proxy.state().setState(newState);
        boolean retVal;
        // A synchronizedSet must be locked by hand while iterating, and clearing under the same
        // lock keeps listeners added meanwhile from being lost.
        synchronized (set) {
            retVal = !set.isEmpty();
            for (VMStateChangeListener handler : set) {
                handler.stateChanged((short)requestId, proxy.state().getState(), newState, null);
            }
            set.clear();
        }
        return retVal;
    }
    
    public ClassicPacketHandler getClearHandler() {
        return clearHandler;
    }
    
    public ClassicPacketHandler getClearAllBreakpointsHandler() {
        return breakpoints.clearAllBreakpointsHandler;
    }

    public void parsePacketFromCard(VMPacketHandler.CommandCode command, DataInputStream packet) throws Exception {
        // The first byte is an unsigned length, 0..255.
        int length = 0xFF & packet.readByte();
        switch (command) {
            case STATE_CHANGED:
                OnCardEvent event = parseEventFromCard(packet, length);
                setNewState(event.state, event.requestId, event.changeId);
                // With no IDE attached, nobody would resume a suspended VM, so the proxy resumes
                // it itself.
                if (!proxy.isConnectedToIde() && event.state == VmState.State.SUSPENDED) {
                    proxy.requestVMStateChange(VmState.State.RUNNING);
                }
                try {
                    // Handler exceptions are logged so that a failing handler does not abort
                    // packet processing after the state has changed.
                    handlers.get(event.onCardKind).handleEventFromCard(event);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break ;
            case GET_STACK:
                if (packet.readShort() == -1) {
                    throw new IOException("Read failed");
                }
                // The frame count is an unsigned short, and each frame is three bytes: a high byte
                // and a 16-bit low part, masked to 24 bits. For bytes 0xFF and 0x0203, -1<<16 |
                // 0x0203 is 0xFFFF0203, and the mask gives 0xFF0203.
                int[] stack = new int[0xFFFF & packet.readShort()];
                for (int i = 0; i < stack.length; ++i) {
                    stack[i] = 0xFFFFFF & (packet.readByte() << 16 |
                                           packet.readShort() & 0xFFFF);
                }
                proxy.state().setStack(stack);
                break ;
            default:
               Log.LOG(3, "ERROR: UNKNOWN:"+command);
               break ;
        }
    }
    
    /**
     * Reads the state byte, a short change id, the location as a byte and a short, then the kind
     * byte and a kind-specific tail. Only REQUEST and STEP carry a request id; unknown kinds
     * return null.
     */
    public OnCardEvent parseEventFromCard(DataInputStream packet, int length) throws IOException {
        VMClassPool pool = proxy.state().pool;
        OnCardEvent event = new OnCardEvent();
        event.state = VmState.State.findByCode(packet.readByte());
        event.changeId = packet.readShort();
        event.location = pool.getLocation(packet.readByte(), packet.readShort());
        event.onCardKind = packet.readByte();
        switch (event.onCardKind) {
            case KIND_REQUEST: 
            case KIND_STEP:
                event.requestId = packet.readShort();
                break ;
            case KIND_BREAKPOINT:
            case KIND_METHOD_EXIT:
                break ;
            case KIND_EXCEPTION:
                event.exceptionInstance = packet.readInt();
                if (packet.readByte() == -1) {
                    throw new IOException("Read failed");
                }
                
                {
                    short packageID = (short)packet.readByte();
                    int location = packet.readShort();
                    // The exception type and catch site are each a package byte plus a short; a
                    // catch location of 0 leaves catchLocation null, and JDWPEvent.write then
                    // sends an empty Location.
                    event.exceptionType = proxy.state().classes().getClassByVMData(packageID, location);
                    packageID = (short) packet.readByte();
                    location = packet.readShort();
                    if (location != 0) {
                        event.catchLocation = proxy.state().classes().getLocation(
                                (byte)packageID, (short)location);
                    }
                }
                break ;
            case KIND_CLASS_EVENT:
                event.package_action = packet.readByte();
                event.package_index = packet.readByte();
                // Each AID is preceded by its length byte.
                event.package_aid = new byte[packet.readByte()];
                if (packet.read(event.package_aid) == -1) {
                    throw new IOException("Read failed");
                }
                event.package_owner_aid = new byte[packet.readByte()];
                if (packet.read(event.package_owner_aid) == -1) {
                    throw new IOException("Read failed");
                }
                break ;
            default:
                return null;
        }
        return event;
    }

    /**
     * The first call parses the request and stores filter and handler in state.args; calls that
     * continue a NOT_COMPLETED delivery reuse them. The filter stays EnablingInProcess until
     * processResponseData, which requestVMStateChange checks for pending steps.
     */
    @Override
    public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
        EventHandler handler = (EventHandler) state.args.get("event-handler");
        EventFilter filter = (EventFilter) state.args.get("event-filter");
        if (handler == null) {
            Kind event = Kind.find(state.in.readByte());
            byte suspendPolicy = state.in.readByte();
            filter = parseSetRequest(state.in);
            filter.setKind(event);
            filter.setSuspendPolicy(suspendPolicy);
            filter.state = EventFilter.State.EnablingInProcess;
            handler = handlers.get(event);
            state.args.put("event-filter", filter);
            state.args.put("event-handler", handler);
            Log.LOG(4, "BP:SET-EVENT:"+filter);
        }
        return handler.handleSetEventRequest(filter, state, toVm);
    }

    /**
     * After the handler consumes the VM reply, the filter becomes Enabled and its proxy-assigned
     * ID is the request id returned to the IDE.
     */
    @Override
    public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
        EventFilter filter = (EventFilter) state.args.get("event-filter");
        EventHandler handler = (EventHandler) state.args.get("event-handler");
        handler.handleSetConfirmation(state, in, length);
        filter.state = EventFilter.State.Enabled;
        state.out.writeInt(filter.getID());
    }

    /**
     * Method-entry breakpoints are extended to the new classes before the pool's count modifiers
     * are reset.
     */
    @Override
    public void classesAreLoaded(List<ClassDebugInfo> list) throws Exception {
        methodEnter.classesAreLoaded(list);
        locations.resetEventCountModifier();
    }
    
    @Override
    public void classesAreUnloaded(List<ClassDebugInfo> list) {
        breakpoints.clearUnloadedBreakpoints(list);
    }
    
    /**
     * Reads a modifier count, then for each a tag and its data. An unknown tag stops parsing and
     * returns the filter built so far, leaving later bytes unread. A class ID that matches no
     * loaded class adds no class match, so that modifier does not narrow the filter.
     */
    private EventFilter parseSetRequest(DataInputStream in) throws IOException {
        EventFilter filter = new EventFilter();
        filter.setID(proxy.state().createProxyNameSpaceRequestID());
        int modifiers = in.readInt();
        if (modifiers == -1) {
            throw new IOException("Read failed");
        }
        
        for (int i = 0; i < modifiers; ++i) {
            byte mod = in.readByte();
            EventFilter.EventModifier cur;
            switch(mod) {
                case COUNT_MODIFIER:
                    cur = new EventFilter.CountModifier();
                    cur.read(COUNT_MODIFIER, in);
                    filter.addModifier(cur);
                    break;
                case 2:
                    in.readInt(); //XXX: unused
                    break;
                case 3: 
                    filter.addThreadFilter(in.readInt());
                    break;
                case 4: 
                    ClassDebugInfo cl = proxy.state().classes().getClassByID(in.readInt());
                    if (cl != null) {
                        filter.addClassMatch(cl.getClassName());
                    }
                    break;
                case 5: 
                    filter.addClassMatch(com.sun.javacard.debugproxy.comm.EncodingUtils.readString(in));
                    break;
                case 6: 
                    filter.addClassExclude(com.sun.javacard.debugproxy.comm.EncodingUtils.readString(in));
                    break;
                case LOCATION_MODIFIER: 
                    cur = new EventFilter.LocationModifier();
                    cur.read(mod, in);
                    filter.addModifier(cur);
                break ;
                case EXCEPTION_MODIFIER: 
                    filter.addException(proxy.state().pool, in);
                    break ;
                case 9:
                    // Eight bytes are consumed and dropped.
                    if (in.readLong() == -1) {
                        throw new IOException("Read failed");
                    }
                   //XXX: unused
                   break ;
                case STEP_MODIFIER:
                    cur = new EventFilter.StepModifier();
                    cur.read(STEP_MODIFIER, in);
                    filter.addModifier(cur);
                    break ;
                case 11: 
                    filter.addInstanceFilter(in.readInt());
                    break ;
                default:
                    Log.LOG(3, "Unknown modifier:"+mod);
                    return filter;
            }
        }
        return filter;
    }
}
