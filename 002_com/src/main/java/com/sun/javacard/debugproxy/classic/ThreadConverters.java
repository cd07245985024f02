/*
 * Registers the proxy's answers for thread and thread-group requests, presenting the card as one
 * VM thread with id -31 inside one thread group with id -32. ThreadPacketHandler reads each
 * request's first int into state.args under THREAD_ID_KEY in handleRequest, so the later
 * processResponseData calls can check it through checkVMThread or isVMThreadGroup. Suspend count,
 * VM state and the call stack all come from the VmState returned by proxy.state(). Stack reads
 * that fail because the VM is not suspended are reported to the IDE as error 13.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classic.handlers.FixedDataHandler;
import com.sun.javacard.debugproxy.classic.handlers.UnsupportedOperationHandler;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThreadConverters {
    public static final String THREAD_ID_KEY = "thread-id";
    
    /**
     * (11, 5) replies with the group id -32 and (11, 1) with a fixed name, both as fixed data. The
     * ThreadPacketHandler entries reject any id but -31 with error 10, except (12, 3), which
     * overrides handleOtherThread.
     */
    static void registerThreadGroupConverters(ClassicProxyProtocol proxy){
        //ThreadGroup
        proxy.addConverter(
                11, 
                5,
                new FixedDataHandler(-32)
        );
        proxy.addConverter(
                11, 
                1,
                new FixedDataHandler("JavaCard_System")
        );
        // Always writes 1 first; the second int is 1 only while VmState reports SUSPENDED, so a
        // RUNNING VM gives 1 then 0.
        proxy.addConverter(
                    11, 
                    4,
                    new ThreadPacketHandler() {

                @Override
                public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
                    checkVMThread(state);
                    com.sun.javacard.debugproxy.classic.VmState.State vmState = proxy.state().getState();
                    if(vmState == com.sun.javacard.debugproxy.classic.VmState.State.SUSPENDED){
                        state.out.writeInt(1); // groupId
                        state.out.writeInt(1); //threadID - 1 thread only
                    }else{
                        state.out.writeInt(1);
                        state.out.writeInt(0); // no threads
                    }
                }
            }
        );
        
        // Answers with the counter kept by VmState.suspend and resume, so nested suspends show as
        // counts above 1.
        proxy.addConverter(11, 12, new ThreadPacketHandler() {
            @Override
            public void processResponseData(HandlerState state, DataInputStream in, int length)
                    throws Exception {
                checkVMThread(state);
                int count = proxy.state().getSuspendCount();
                state.out.writeInt(count);
            }
        });
        
        
        //threadID.getFrameCount
        final FixedDataHandler error = new FixedDataHandler(13);
        error.setError(true);
        // The frame count is the converted stack's length. getStack throws IllegalStateException
        // when the VM is not suspended, and that is reported to the IDE as error 13.
        proxy.addConverter(11, 7, new ThreadPacketHandler() {

            @Override
            public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
                checkVMThread(state);
                try {
                    state.out.writeInt(proxy.state().getStack().length);
                } catch (IllegalStateException e) {
                    // VM is not suspended
                    throw new InvalidRequestException((short) 13, "VM is not suspended");
                }
                
            }
            
        });
        
        // The request carries start and count after the thread id. They are read here during
        // handleRequest and kept in state.args, because the reply is only written later from
        // processResponseData.
        proxy.addConverter(11, 6, new ThreadPacketHandler() {

            @Override
            protected ClassicPacketHandler.DeliveryType handleVMThread(HandlerState h, DataInputStream fromIde, DataOutputStream toVm)
                    throws IOException {
                h.args.put("start", fromIde.readInt());
                h.args.put("count", fromIde.readInt());
                return ClassicPacketHandler.DeliveryType.NONE;
            }
            
            @Override
            public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
                checkVMThread(state);
                Location [] stack;
                try {
                    stack = proxy.state().getStack();
                } catch (IllegalStateException e) {
                    throw new InvalidRequestException((short) 13, "VM is not suspended");
                }
                // These values exist only if handleVMThread ran, which happens when the request's
                // thread id was -31.
                int start = (Integer) state.args.get("start");
                int count = (Integer) state.args.get("count");
                // A negative count means every frame from start to the end; for example, start 1
                // and count -1 on a 4-frame stack give upTo 4.
                int upTo = count < 0 ? stack.length : start + count;
                // The written count excludes null slots, which are skipped below, so it matches
                // the frames written.
                int written = 0;
                for (int j = start; j < upTo; j++) {
                    if (stack[j] != null) {
                        written++;
                    }
                }
                state.out.writeInt(written);
                // Each frame is written as its array index followed by its location, so a skipped
                // null leaves a gap. For example, stack [A, null, B] gives count 2 and frames 0
                // and 2.
                int i = start; 
                while(i < upTo){
                    if(stack[i] != null){
                        state.out.writeInt(i);
                        stack[i].write(state.out);
                    }
                    i++;
                }
            }
        });
        
        // Commands 8 and 9 fail with error 99, and commands 10 and 11 fail with error 10.
        proxy.addConverter(11, 8, new UnsupportedOperationHandler((short) 99));
        proxy.addConverter(11, 9, new UnsupportedOperationHandler((short) 99));      
        proxy.addConverter(11, 10, new UnsupportedOperationHandler((short) 10));
        proxy.addConverter(11, 11, new UnsupportedOperationHandler((short) 10));
        
        proxy.addConverter(12, 1,
                new FixedDataHandler("JavaCard_System")
        );
        proxy.addConverter(12, 2,
                new FixedDataHandler(0)
        );
        
        //Tg children
        proxy.addConverter(12, 3, 
                new ThreadPacketHandler(VMPacketHandler.CommandCode.NONE) {
            @Override
            public void processResponseData(HandlerState state, DataInputStream in, int length)
                    throws Exception {

                //number of thread groups
                Log.LOGN(3, "ThreadGroup: children");
                if(isVMThreadGroup(state)){
                    state.out.writeInt(1);
                    state.out.writeInt(-31); //id of the VM thread
                }else{
                    state.out.writeInt(0);
                }
                //number of threads
                state.out.writeInt(0); // no threads
            }

               
               // Overridden so an id other than -31 gets no delivery instead of failing with error
               // 10, which lets the group id -32 reach processResponseData.
               @Override
               protected ClassicPacketHandler.DeliveryType handleOtherThread(HandlerState state,
                       DataInputStream fromIde, DataOutputStream toVm)
                       throws Exception {
                   return ClassicPacketHandler.DeliveryType.NONE;
               }
            
        });
    }
    /**
     * Reads the thread ID from the input argument
     * (must be the first argument). Stores the thread ID
     * in the HandlerState args.
     */
    public static int readThreadId(HandlerState state) throws Exception{
        // Consumes the first int of the request, so it must run before any other argument is read
        // from state.in.
        int threadId = state.in.readInt();
        state.args.put(THREAD_ID_KEY, new Integer(threadId));
        return threadId;
    }
    /** Throws an exception if the requested thread is not the VM Thread*/
    public static void checkVMThread(HandlerState state){
        // A request whose id was never stored also fails here, because isVMThread returns false
        // when the key is absent.
        if(!isVMThread(state)){
            throw new InvalidRequestException(10);
        }
    }
    /* Returns true if the requested thread is the VM Thread*/
    public static boolean isVMThread(HandlerState state){
        Integer val = (Integer) state.args.get(THREAD_ID_KEY);
        return (val != null) && (val.intValue() == -31);
    }
    /** Returns true if the requested thread group is a VM thread group*/
    public static boolean isVMThreadGroup(HandlerState state){
        // Reads the same THREAD_ID_KEY slot as isVMThread; thread-group requests store their group
        // id there through readThreadId.
        Integer val = (Integer) state.args.get(THREAD_ID_KEY);
        return (val != null) && (val.intValue() == -32);
    }
    
   /**
    * Base handler for requests addressed by id. It always reads the id first and then branches, so
    * subclasses override handleVMThread to read further arguments and handleOtherThread to accept
    * ids other than -31.
    */
   public static class ThreadPacketHandler extends ClassicPacketHandlerImpl {

        public ThreadPacketHandler(VMPacketHandler.CommandCode code) {
            super(code);
        }

        public ThreadPacketHandler() {
            super(VMPacketHandler.CommandCode.NONE);
        }

        @Override
        public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
            Log.LOGN(3, "ThreadGroup: children");
            int threadId = readThreadId(state);
            // Only -31, the id announced as the VM thread, takes the VM path.
            if (threadId == -31) {
                return handleVMThread(state, state.in, toVm);
            }
            return handleOtherThread(state, state.in, toVm);
        }

        /**
         * By default nothing beyond the id is read, and the request gets no delivery.
         */
        protected ClassicPacketHandler.DeliveryType handleVMThread(HandlerState state, java.io.DataInputStream fromIde, DataOutputStream toVm)
                throws Exception {
            return ClassicPacketHandler.DeliveryType.NONE;
        }

        protected ClassicPacketHandler.DeliveryType handleOtherThread(HandlerState state, DataInputStream fromIde, DataOutputStream toVm)
                throws Exception {
            throw new InvalidRequestException(10);
        }
    }

}
