/*
 * Holds the proxy's view of the card VM: a suspend counter, the current JDWP state, the converted
 * call stack and a queue of on-card events, together with the class pool used to resolve stack
 * entries. setState clears the stack and setStack fills it, and both wake threads blocked in
 * getStack. In JDB mode, readers wait for the stack; in IDE mode, they fail at once. Methods that
 * touch the counters, state or stack synchronize on the instance, so these hand-offs share one
 * monitor.
 */
package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.oracle.javacard.jcdebugproxy.events.OnCardEvent;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.Location;

import java.util.ArrayList;
import java.util.LinkedList;

public class VmState {
    private int suspendCounter = 0;

    public VmState(VMClassPool pool) {
        this.pool = pool;
    }
    
    public synchronized int suspend(){
        suspendCounter ++;
        return suspendCounter;
    }
    /**
     * Never drops below zero: a resume with no outstanding suspend leaves the count at 0.
     */
    public synchronized int resume(){
        if(suspendCounter > 0){
            suspendCounter --;
        }
        return suspendCounter;
    }
    public synchronized int getSuspendCount(){
        return suspendCounter;
    }

    /** VM States only as supported by the JDWP specification*/
    public enum State {
        RUNNING((byte) 1),
        SUSPENDED((byte) 2),
        UNCHANGED((byte) 0x80), // change not requested by GUI
        UNKNOWN((byte) 0xFF);

        //VM indicated that State change happened but also
        //assumes that outstanding change request exists
        private static final int CHANGE_REQUESTED_MASK = 0x80;
        private byte code;

        private State(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Exact codes win first, so 0x80 is UNCHANGED and 0xFF is UNKNOWN. Any other code with bit
         * 7 set, such as 0x81, also counts as UNCHANGED, while codes without it, such as 0x05,
         * give UNKNOWN.
         */
        public static State findByCode(byte code) {
            for (State state : values()) {
                if (code == state.code) {
                    return state;
                }
            }
            return (code & CHANGE_REQUESTED_MASK) != 0 ? 
                    UNCHANGED : UNKNOWN;
        }
    }
    /*state possible changes by debugger*/
    private int vmStateRequestCounter = 0;

    /**
     * Pre-increments under the lock, so the first call returns 1 and no two callers get the same
     * value.
     */
    public synchronized int getNextRequestCounter() {
        return ++vmStateRequestCounter;
    }
    private State state = State.RUNNING;

    public void setState(State state) {
        // UNCHANGED is ignored entirely, leaving both the state and the cached stack as they were.
        if (state == State.UNCHANGED) {
            return;
        }
        Log.LOG(3, "VM STATE:" + state + " *** stack = null;");
        synchronized (this) {
            this.state = state;
            // Any state change drops the stack, so a later getStack waits or fails until setStack
            // supplies a stack for the new state.
            this.stack = null;
            notifyAll();
        }
    }

    public State getState() {
        synchronized (this) {
            return this.state;
        }
    }
    
    /**
     * Static, so the numbering is shared by every VmState instance.
     */
    private static int requestID;
    
    public synchronized int createProxyNameSpaceRequestID(){
        // Bit 24 is always set; for example, the first call returns 0x01000001.
        return 0x01000000 | ++requestID;    
    }
    
    /*end of state change control*/

    /* Converts and stores the stack, waking up threads waiting in getStack.
     */
    private Location[] stack;
    /**
     * Conversion runs while holding the monitor, and notifyAll wakes any JDB-mode reader blocked
     * in getStack.
     */
    public void setStack(int stack[]) {
        synchronized (this) {
            this.stack = convertStack(stack);
            notifyAll();
        }
    }

    /* In JDB mode blocks until the stack is set; in IDE mode fails at once
     * if the stack is missing.
     * POSTcondition: stack != null || state != SUSPENDED;
     */
    public Location[] getStack() {
        synchronized (this) {
            if (DebugProxyMain.isInIdeDebugger()) {
                if ((stack == null) && (state == State.SUSPENDED)) {
                    Log.LOG(3, "TODO: maybe ask VM for stack - VMPacketHandler.CommandCode.GET_STACK?");
                    throw new InvalidRequestException((short) 101, "(stack == null) && (state == State.SUSPENDED)");
                }
            } else {
                // Loops instead of waiting once, so the condition is rechecked after every
                // wake-up; a setState to RUNNING also ends the wait, and the check below then
                // throws.
                while (stack == null && state == State.SUSPENDED) {
                    try {
                        Log.LOG(3, "JDB mode => block current thread ("
                                + Thread.currentThread().getName()
                                + ") until setStack is called");
                        wait();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("cannot get stack");
                    }
                }
            }
            // Reached in both modes; the thread handlers turn this IllegalStateException into
            // error 13.
            if (state != State.SUSPENDED) {
                throw new IllegalStateException("VM is not suspended");
            }
            return stack;
        }
    }

    private Location[] convertStack(int[] stack) {
        ArrayList<Location> list = new ArrayList<>();
        if (stack.length > 0) {
            
            for (int i = 0; i < stack.length; i++) {
                // Each entry packs a package id in bits 16 to 23 and an offset in the low 16 bits;
                // for example, 0x00030120 gives package 3 and offset 0x120.
                byte packageId = (byte) (stack[i] >> 16);
                int offset = (stack[i] & 0xffff);
                System.out.println("*convertStack: " + packageId+ ":"+offset);
                pool.doesPackageExist("convertStack", packageId, null);
                // Frames below the top are moved back by 3 before lookup, so 0x120 becomes 0x11D;
                // the top frame keeps its offset.
                if (i != 0) {
                    //top of the stack dont subtract...
                    offset -= 3;
                }
                Location frame = pool.getLocation(packageId, (short) offset);
                // Entries the pool cannot resolve are dropped, so the result can be shorter than
                // the input.
                if(frame != null){
                    list.add(frame);
                    System.out.println("*"+frame.meth.getName());
                }
            }          

            // remove util & kvm frames from the end
            for (int i = list.size()-1; i >= 0 && pool.isSystem(list.get(i).cl); i--) {
                list.remove(i);
            }
            validateStackTrace(list);
        }
        return list.toArray(new Location[list.size()]);
    }
    /**
     * Only logs and never changes the list; a missing package is reported only for the top frame.
     */
    private void validateStackTrace(ArrayList<Location> stacktrace) {
        if(stacktrace.size() <=0){
            Log.LOG(3, "converted stacktrace is 0 length (an error if a BP event)");
        }else{
            for(int i = 0;i < stacktrace.size(); i++){
                int pId = stacktrace.get(i).cl.getPackageID();
                boolean exists = pool.doesPackageExist("vadlidte stacktrace failed:", pId, null);
                if(!exists){
                    if(i == 0){
                        //top of stacktrace - package missing
                        Log.LOG(1, "Error: converted stacktrace head is corrupt (id: "+pId+"). IDE may go into undefined mode.");
                    }
                }
            }
        }
    }

    public VMClassPool classes() {
        return pool;
    }
    public VMClassPool pool;
    
    
    /* Finds the location of the next line after the current top frame,
     * used to run to the next line.
     */
    public int findNextLineLocation() {
        // Calls getStack, so it inherits that method's blocking or failing behaviour. A top frame
        // in package 0xff is skipped in favour of the frame below it.
        Location pos = getStack()[0];
        if(pos.cl.getPackageID() == 0xff){
            //move to the next frame
            pos = getStack()[1];
        }
        // The second element of each row is compared with the frame offset as the start of a line.
        // Scanning from the last row finds the last line starting at or before the offset, then
        // picks the line after it.
        int[][] lines = pos.meth.getBreakableLineNumbers();
        int nextLine = -1;
        for (int i = (lines.length - 1); i >= 0; i--) {
            if (pos.offset >= lines[i][1]) {
                nextLine = i + 1;
                break;
            }
        }
        int loc = (pos.cl.getPackageID() << 16);
        int offset = pos.meth.getCodeOffset();
        // When the current line is the last one, the target is the end of the method's code. For
        // example, row starts {0, 5, 12} with offset 7 choose 12, while offset 12 chooses the code
        // offset plus the code length.
        if (nextLine == lines.length) {
            offset += pos.meth.getCodeAttributeLength();
        } else {
            offset += lines[nextLine][1];
        }

        // Packs the result in the same package/offset layout that convertStack decodes.
        loc |= offset & 0xffff;
        return loc;
    }
    /*Event queue shared among different virtual machine states (Suspend, Resume, ...)*/
    private final LinkedList<OnCardEvent> eventQueue = new LinkedList<OnCardEvent>();

    /**
     * Returns the same final list on each call, so all callers share one queue.
     */
    public LinkedList<OnCardEvent> eventQueue() {
        return eventQueue;
    }
}
