/*
 * Registers the proxy's answers for virtual-machine-level debugger requests (command set 1) plus a
 * few related ones, most of them fixed replies built with FixedDataHandler. Class lookups read the
 * VMClassPool held by proxy.state(). Suspend and resume requests go through ChangeStateHandler
 * with a target VmState.State. The thread and group ids given here (-31 and -32) are the same ones
 * ThreadConverters accepts, so the IDE sees one thread in one group.
 */
package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ChangeStateHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassAccessHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassInfoPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classic.handlers.FixedDataHandler;
import com.sun.javacard.debugproxy.classic.handlers.UnsupportedOperationHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class VirtualMachineConverter {

    static void registerConverters(ClassicProxyProtocol proxy, Map<String, ClassFileTokens> map) {
        //CS=1
        //cmd=1
        proxy.addConverter(
                1,
                1,
                new FixedDataHandler(
                        "Version 1.0",
                        1, 4,
                        "1.0",
                        "Java Card 3 Platform RI"
                ));

        // Reads the signature from the IDE during handleRequest and keeps it in state.args, where
        // processParameters later looks it up. It passes null instead of toVm to the base handler.
        proxy.addConverter(
                1,
                2,
                new ClassAccessHandler(map) {
            @Override
            public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm)
                    throws Exception {
                state.args.put("class-signature", EncodingUtils.readString(state.in));
                return super.handleRequest(state, null);
            }

            public void processParameters(DataOutputStream toIde, HashMap<String, Object> arg) throws Exception {
                String classToMatch = (String) arg.get("class-signature");
                ClassDebugInfo classFile = proxy.state().classes().getClassBySignature(classToMatch);
                // The reply starts with a count: 0 when the pool has no class with that signature,
                // otherwise 1 followed by the type tag byte, the class id and the class status.
                if (classFile == null) {
                    toIde.writeInt(0);
                } else {
                    Log.LOGN(3, "ClassBySig matched " + classFile.getClassName());
                    Log.LOGN(6, "Class Signature: " + classFile.getClassSignature());
                    toIde.writeInt(1);
                    toIde.writeByte(classFile.getJDWPTypeTag());
                    toIde.writeInt(classFile.getClassID());
                    toIde.writeInt(classFile.getClassStatus());
                }
            }
        });

        proxy.addConverter(
                1,
                3,
                new ClassAccessHandler(map) {

                    @Override
                    public void processParameters(DataOutputStream toIde, HashMap<String, Object> arg)
                            throws Exception {
                        // Writes the class count first, then each class in the collection's
                        // iteration order through VMClassPool.writeClass, so the count and the
                        // classes come from the same collection.
                        Collection<ClassDebugInfo> classes = proxy.state().classes().getClasses();
                        toIde.writeInt(classes.size());
                        Log.LOG(3, "handler for [VIRTUALMACHINE_CMDSET, ALL_CLASSES_CMD] classes num:" + classes.size());
                        for (ClassDebugInfo classFile : classes) {
                            VMClassPool.writeClass(toIde, classFile);
                        }
                    }
                });

        // Replies with a count of one followed by -31, the only thread id the thread handlers
        // accept.
        proxy.addConverter(
                1,
                4,
                new FixedDataHandler(1, -31)
        );

        // Uses the same shape for the group: a count of one and id -32, which isVMThreadGroup
        // matches, as does the fixed signature below.
        proxy.addConverter(
                1,
                5,
                new FixedDataHandler(1, -32)
        );

        //Dispose
        ClassicPacketHandlerImpl disposer
                = new ClassicPacketHandlerImpl(VMPacketHandler.CommandCode.NONE) {
            @Override
            public ClassicPacketHandler.DeliveryType handleRequest(HandlerState args, DataOutputStream toVm)
                    throws Exception {
                //start and dispose are passed through by proxy
                proxy.detach();
                return super.handleRequest(args, toVm);
            }
        };
        proxy.addConverter(
                1,
                6,
                disposer);
        proxy.addConverter(
                1,
                10,
                disposer);

        //idsizes
        proxy.addConverter(
                1,
                7,
                new FixedDataHandler(8, 4, 4, 4, 4)
        );

        proxy.addConverter(
                1,
                12,
                new FixedDataHandler(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                        Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE)
        );

        //Suspend
        proxy.addConverter(
                1,
                8,
                new ChangeStateHandler(VmState.State.SUSPENDED));
        //Resume
        proxy.addConverter(
                1,
                9,
                new ChangeStateHandler(VmState.State.RUNNING)
        );
        //VM resumed
        proxy.addConverter(
                11,
                3,
                new ChangeStateHandler(VmState.State.RUNNING)
        );
        //VM suspended
        proxy.addConverter(
                11,
                2,
                new ChangeStateHandler(VmState.State.SUSPENDED)
        );

        // Fixed reply of an empty string and two zeros.
        proxy.addConverter(1,
                13,
                new FixedDataHandler("", 0, 0)
        );

        proxy.addConverter(
                1,
                14,
                new FixedDataHandler()
        );

        // Replies with 32 false values.
        proxy.addConverter(
                1,
                17, //deprecated by capa_new
                new FixedDataHandler(
                        false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false
                )
        );

        // Commands 18 and 19 are refused with error 99.
        proxy.addConverter(
                1,
                18,
                new UnsupportedOperationHandler((short) 99)
        );
        proxy.addConverter(
                1,
                19,
                new UnsupportedOperationHandler((short) 99)
        );
        
        // Fixed reply of the single int 4.
        proxy.addConverter(
                2,
                9,
                new FixedDataHandler(4)
        );
        //Signature; the thread group gets a fixed one
        proxy.addConverter(
                2,
                1,
                new ClassInfoPacketHandler("Signature") {

                    @Override
                    public void handleClass(DataInputStream fromIde, DataOutputStream toIdePacket, int cid, ClassDebugInfo classFile)
                            throws Exception {
                        // Id -32 has no class of its own, so it gets a fixed signature; every
                        // other id uses the signature of the ClassDebugInfo it resolved to.
                        EncodingUtils.writeString(toIdePacket,
                                (cid == -32) ? "Lkvm_threadgroup;" : classFile.getClassSignature());
                    }
                });
    }
}
