package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Builds the byte commands sent to the card VM to set and clear breakpoints and steps. Every
 * command starts with a one-byte type, then a 2-byte id or a 3-byte location.
 */
public class EncodingUtils {
    
    
    public static final byte BREAKPOINTS_TYPE = 1;
    public static final byte STEPPING_TYPE = 2;
    
    
    private static EncodingUtils  instance = new EncodingUtils();
    
    public static EncodingUtils getInstance() {
        return instance;
    }
    
    
    /**
     * Encode the EventRequest.Set containing EventFilter for step.
     * Parts of EventFilter are used to tell the JCRE to perform the step.
     * This method should be executed in suspended state only - otherwise throws IllegalArgumentException
     * 
     * 
     * Contains firstly command type (1 byte = stepping type),
     * then the step data, and request id (2 bytes). 
     * 
     */
    public int encodeStepRequest(DataOutputStream toVm, 
            VmState state, EventFilter filter) throws IOException {
        
        if (state.getState() != VmState.State.SUSPENDED) {
            throw new IllegalArgumentException("Can step from suspended state only");
        }
        
        toVm.write(STEPPING_TYPE);
        // Modifier slot 10 holds the step modifier. The cast fails if the filter has none in that
        // slot.
        EventFilter.StepModifier step = (EventFilter.StepModifier) filter.getModifier(10);
         
        // The step target is the next line location found from the suspended VM state. If it does
        // not fit in 3 bytes, writeForVM turns the request into a line-sized step out.
        step.writeForVM(toVm, state.findNextLineLocation());
        toVm.writeShort((short) filter.getID()); // the ID of the request
        return filter.getID();
    }
    
    /**
     * Encode the EventRequest.Set containing BreakpointRequest containing Location.
     * Returns the breakpoint ID derived from the location.
     * 
     * Contains firstly command type (1 byte = breakpoints type - 1),
     * secondly the actual breakpoint ID (1 byte + 2 bytes).
     * 
     */
    public int  encodeBreakPointRequest(DataOutputStream toVm, Location location) throws IOException {
        // The breakpoint id is derived from the location and is sent in 3 bytes. Only the low 24
        // bits reach the card, so bits above 24 are dropped on the wire but kept in the returned
        // id.
        int id =  BreakPointsPool.locationToId(location);
        toVm.write(BREAKPOINTS_TYPE);
        
        // DataOutputStream.write keeps only the low 8 bits, so this writes bits 16-23. For
        // example, id 0x123456 goes out as 0x12 then 0x3456.
        toVm.write(id >> 16);
        toVm.writeShort((short)id);
        
        
        return id;
    }
    /**
     * Same method, but from set event request
     */
    public int  encodeBreakPointRequest(DataOutputStream toVm, EventFilter filter) throws IOException {
        // Modifier slot 7 holds the location modifier. The filter takes the location-derived id as
        // its request id, so a later clear can resend the same 3 bytes.
        EventFilter.LocationModifier loc = (EventFilter.LocationModifier)filter.getModifier(7);
        int location = encodeBreakPointRequest(toVm, loc.location);
        filter.setID(location);
        
        return location;
    }
    
    /**
     * EventRequest.Clear removing step - sends id to jcre (=filter ID - as returned
     * by EventRequest.Set). See encodeStepRequest()
     * 
     * @param toVm
     * @param id
     * @throws IOException 
     */
    public void encodeClearStepRequest(DataOutputStream toVm,  int id) throws IOException{
        // A step clear uses a 2-byte id. The filter id is truncated to 16 bits, matching what
        // encodeStepRequest sent.
        toVm.write(STEPPING_TYPE);
        toVm.writeShort((short)id);
    }
    
    /**
     * JDWP EventRequest.Clear method - BreakpointRequest
     * See encodeBreakPointRequest -> just repetition of info delivered there
     */
    public void encodeBreakPoint(DataOutputStream toVm,  int id) throws IOException {
        toVm.write(BREAKPOINTS_TYPE);
        
        toVm.write((byte) (id >> 16));
        toVm.writeShort((short)id); 
    }
    
    /**
     * JDWP EventRequest.Clear method - BreakpointRequest - invoked with ClearAllBreakpoints
     * command or multiple breakpoints -> encode them.
     * @param toVm where to save them
     * @param toRm list of locations to remove
     * @param offset inclusive offset to start encoding breakpoints from
     * @param length number of breakpoints to encode
     */
    public void encodeBreakPoints(DataOutputStream toVm,  List<Location> toRm, 
            int offset, int length) throws IOException {
        // One type byte is followed by length entries of 3 bytes each with no count field. For
        // example, 2 locations give 1 + 6 = 7 bytes. The range offset..offset+length-1 must lie
        // within toRm, or get throws.
        toVm.write(BREAKPOINTS_TYPE);
        int upper = offset + length;
        for (int i = offset; i < upper; ++i ) {
            int id = BreakPointsPool.locationToId(toRm.get(i));
            
            toVm.write((byte) (id >> 16));
            toVm.writeShort((short)id); 
        }
    }
    
    
    /**
     * Create Location
     * 
     */
    public static Location createLocation(ClassDebugInfo cl, MethodDebugInfo meth, long offset) {
        Location location = new Location();
            // Type tag 1 is written as given for every created location.
            location.typeTag = 0x01;
            location.cl = cl;
            location.classId = cl.getClassID();
            location.meth = meth;
            location.methodId = meth.getID();
            location.offset = offset;


        return location;
    }

}
