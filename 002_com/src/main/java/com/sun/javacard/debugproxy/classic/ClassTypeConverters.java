/*
 * Converts four JDWP ClassType commands. SuperClass is answered from the proxy's class table with
 * the parent's class ID or 0. Static-field SetValues runs as a chain of at most 50 fields per VM
 * message: startChain resolves the class once, and each handleChunk turns field IDs into static
 * field indices and writes the values. InvokeMethod and NewInstance read the IDE request in JDWP
 * order and discard the thread ID and options. They write the VM message in its own order: return
 * type tag, argument count, arguments, package ID, method offset. NewInstance first adds the
 * class's package ID and location.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ChainPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassInfoPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ClassTypeConverters {

    static void registerClassTypeConverters(final ClassicProxyProtocol proxy) {
        // Class Type Command Set (3)
        proxy.addConverter(3 /* Class Type Command Set */,
                1 /* Super Class */, new ClassInfoPacketHandler("SuperClass") {
                    @Override
                    public void handleClass(DataInputStream fromIde,
                            DataOutputStream toIdePacket, int cid,
                            ClassDebugInfo classFile) throws Exception {
                        String superClassName = classFile.getSuperClass();
                        // A class with no super class name, or whose super class the proxy does
                        // not know, is reported as class ID 0.
                        if (superClassName == null) {
                            toIdePacket.writeInt(0); // No super class...
                        } else {
                            // The class table is searched by signature, so the plain super class
                            // name is first turned into its JNI signature form.
                            String jniSignature = VMClassPool
                                    .getJNISignature(superClassName);
                            ClassDebugInfo parent = this.proxy.state()
                                    .classes().getClassBySignature(jniSignature);
                            if (parent == null) {
                                toIdePacket.writeInt(0);
                            } else {
                                toIdePacket.writeInt(parent.getClassID());
                            }
                        }
                    }
                });
        proxy.addConverter(3 /* Class Type Command Set */,
                2 /* Set Static Field */,
                new ChainPacketHandler(
                        VMPacketHandler.CommandCode.SET_STATIC_FIELD,
                        50) {
                    @Override
                    protected int startChain(HandlerState state)
                            throws Exception {
                        // An unknown class ID fails with INVALID_CLASS before any VM message is
                        // built. The resolved class is kept in args for every later chunk.
                        int cid = state.in.readInt();
                        ClassDebugInfo cl = this.proxy.state().classes()
                                .getClassByID(cid);
                        if (cl == null) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_CLASS);
                        }
                        state.args.put("class", cl);
                        // The int after the class ID is the number of field/value pairs in the
                        // request, returned as the chain size.
                        return EncodingUtils.copyInt(state.in, state.out);
                    }

                    @Override
                    protected void handleChunk(boolean isHead,
                            HandlerState state, DataOutputStream toVm,
                            int chunkSize) throws Exception {
                        ClassDebugInfo cl = (ClassDebugInfo) state.args
                                .get("class");
                        byte packageID = (byte) cl.getPackageID();
                        toVm.writeByte(packageID);
                        Log.LOGN(3, "packageID: " + packageID);
                        toVm.writeByte((byte) chunkSize);
                        for (int field = 0; field < chunkSize; ++field) {
                            // Each field ID is read as 8 bytes and must resolve to field info, or
                            // INVALID_FIELDID is raised partway through the chunk.
                            long fieldID = state.in.readLong();
                            FieldDebugInfo fieldDebugInfo = this.proxy.state()
                                    .classes().findFieldInfoByIndex(fieldID);
                            if (fieldDebugInfo == null) {
                                throw new InvalidRequestException(
                                        JDWPConstants.Error.INVALID_FIELDID);
                            }
                            String staticFieldType = fieldDebugInfo.getType();
                            // The tag is derived from the field's declared type, since the values
                            // in a JDWP ClassType.SetValues request carry no tag of their own.
                            byte typeTag = ReferenceTypeConverters
                                    .getTypeTag(staticFieldType);
                            // The field's getContents value is sent as its 2-byte index.
                            int staticFieldIndex = fieldDebugInfo.getContents();
                            toVm.writeShort((short) staticFieldIndex);
                            Log.LOGN(3, "staticFieldIndex: "
                                    + staticFieldIndex);
                            ObjectReferenceConverters.writeTaggedValue(
                                    state.in, toVm, typeTag,
                                    (short) 25);
                        }
                    }
                });
        proxy.addConverter(3 /* Class Type Command Set */, 
                3 /* Invoke Method */, new ClassicPacketHandlerImpl(
                        VMPacketHandler.CommandCode.INVOKE_METHOD) {
                    public DeliveryType handleRequest(
                            HandlerState handlerState, DataOutputStream toVm)
                            throws Exception {
                        Log.LOGN(3, "ClassType: InvokeMethod");
                        // Every IDE field must be consumed in JDWP order (class, thread, method,
                        // argument count, arguments, options), even the discarded ones, so the
                        // stream stays aligned for the reads that follow.
                        int classID = handlerState.in.readInt();
                        handlerState.in.readInt(); // Thread ID
                                                   // (discarded)
                        int methodID = handlerState.in.readInt();
                        ClassDebugInfo cl = this.proxy.state().classes()
                                .getClassByID(classID);
                        MethodDebugInfo method = cl
                                .getMethodInfoByIndex(methodID);
                        // A method offset of 0 is rejected with INVALID_METHODID before anything
                        // is written to the VM.
                        int methodAddr = method.getMethodOffset();
                        if (methodAddr == 0) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_METHODID);
                        }
                        toVm.writeByte(ObjectReferenceConverters
                                .getReturnTypeTag(method));
                        int numArguments = handlerState.in.readInt();
                        // The argument count goes out as a single byte.
                        toVm.writeByte((byte) numArguments);
                        ObjectReferenceConverters.writeArgumentList(
                                handlerState.in, toVm, numArguments);
                        // After the options word, the VM message ends with the class's package ID
                        // and the 2-byte method offset.
                        handlerState.in.readInt(); // Options
                                                   // (discarded)
                        toVm.writeByte((byte) cl.getPackageID());
                        toVm.writeShort((short) methodAddr);

                        return DeliveryType.NORMAL;
                    }

                    public void processResponseData(HandlerState state,
                            DataInputStream fromVm, int length)
                            throws Exception {
                        // The VM reply is forwarded byte for byte.
                        EncodingUtils.copy(fromVm, state.out, length);
                    }
                });
        proxy.addConverter(3 /* Class Type Command Set */,
                4 /* New Instance */, new ClassicPacketHandlerImpl(
                        VMPacketHandler.CommandCode.NEW_INSTANCE) {
                    public DeliveryType handleRequest(
                            HandlerState handlerState, DataOutputStream toVm)
                            throws Exception {
                        Log.LOGN(3, "ClassType: NewInstance");
                        int classID = handlerState.in.readInt();
                        handlerState.in.readInt(); // Thread ID
                                                   // (discarded)
                        int methodID = handlerState.in.readInt();
                        ClassDebugInfo cl = this.proxy.state().classes()
                                .getClassByID(classID);
                        // Unlike InvokeMethod, this VM message starts with the class's package ID
                        // and location. The package ID is written again before the constructor
                        // offset at the end.
                        toVm.writeByte((byte) cl.getPackageID());
                        toVm.writeShort((short) cl.getLocation());
                        MethodDebugInfo method = cl
                                .getMethodInfoByIndex(methodID);
                        int methodAddr = method.getMethodOffset();
                        if (methodAddr == 0) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_METHODID);
                        }
                        toVm.writeByte(ObjectReferenceConverters
                                .getReturnTypeTag(method));
                        int numArguments = handlerState.in.readInt();
                        toVm.writeByte((byte) numArguments);
                        ObjectReferenceConverters.writeArgumentList(
                                handlerState.in, toVm, numArguments);
                        handlerState.in.readInt(); // Options
                                                   // (discarded)
                        toVm.writeByte((byte) cl.getPackageID());
                        toVm.writeShort((short) methodAddr);

                        return DeliveryType.NORMAL;
                    }

                    public void processResponseData(HandlerState state,
                            DataInputStream fromVm, int length)
                            throws Exception {
                        // Passes on the first byte and the 4-byte value after it, drops the next
                        // byte, and copies the rest; a 20-byte reply means 1 + 4 + 1 bytes read
                        // and 14 copied.
                        state.out.writeByte(fromVm.readByte());
                        state.out.writeInt(fromVm.readInt());
                        fromVm.readByte(); // discard TaggedObjectID byte

                        EncodingUtils.copy(fromVm, state.out, length - 6);
                    }
                });
    }
}
