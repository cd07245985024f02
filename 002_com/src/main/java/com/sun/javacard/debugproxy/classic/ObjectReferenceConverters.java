/*
 * Translates ObjectReference debugger commands (command set 9) from the IDE's wire form into the
 * compact packets the card VM understands, and translates the answers back. The static helpers
 * copy tagged values, argument lists and field headers between streams.
 * registerObjectReferenceConverters installs one handler per command on the proxy. A handler reads
 * the IDE request from HandlerState.in and writes the VM request to toVm. It may stash values in
 * HandlerState.args for its processResponseData, or return DeliveryType.NONE and answer from that
 * stash. Object IDs are cut to 16 bits, and class, field and method IDs are mapped through
 * VMClassPool to package ID and location pairs.
 */
package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.ClassDebugUtils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.PacketEncodingUtils;
import com.sun.javacard.debugproxy.classic.handlers.ChainPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classic.handlers.FixedDataHandler;
import com.sun.javacard.debugproxy.classic.handlers.UnsupportedOperationHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 
 * Types of SpotTags.
 * 
 * #define TYPE_INSTANCE 32 #define TYPE_BOOLEAN_ARRAY 96 #define
 * TYPE_BYTE_ARRAY 128 #define TYPE_SHORT_ARRAY 160 #define TYPE_INT_ARRAY 192
 * #define TYPE_REFERENCE_ARRAY 224
 * 
 * 
 * 
 */
public class ObjectReferenceConverters {
    /**
     * Possible values of the first byte of the VM's object-class answer. They are the byte forms
     * of the values in the class comment, so 128, 160, 192 and 224 are stored as -128, -96, -64
     * and -32.
     */
    public static final byte Header_Simple_Object = 32;
    public static final byte Header_ArrayType_Boolean = 96;
    public static final byte Header_ArrayType_Byte = -128;
    public static final byte Header_ArrayType_Short = -96;
    public static final byte Header_ArrayType_Int = -64;
    public static final byte Header_ArrayType_Reference = -32;


    /**
     * Get the class id part (high 32 bits) of a long field id.
     */
    private static int extractClassId(long longFieldID) {
        // After the shift, the int cast keeps the low 32 bits of the shifted value, which are the
        // original high word; for example 0x0000000500000003 yields class ID 5.
        return (int) ((longFieldID >> 32) & 0xFFFFFFFF);
    }

    /**
     * Derives the type tag of a method's return value from the raw signature text after the
     * closing parenthesis.
     */
    static byte getReturnTypeTag(MethodDebugInfo method) {
        String signature = method.getSignatureRaw();
        // The index points just past ')', so for "(I)S" it is 3 and the substring handed to
        // getTypeTag is "S".
        int index = signature.indexOf(')') + 1;
        if (index == -1 || index > signature.length()) {
            Log.LOG(3, "Incorrect method signature: " + signature);
            // On a rejected signature the error is only logged, and tag 86 is returned instead of
            // an exception.
            return 86;
        }
        return ReferenceTypeConverters.getTypeTag(signature.substring(index));
    }

    /**
     * Copy a tagged value from from to to according to the type specified by
     * typeTag.
     * 
     * @param from
     *            The stream we read the value from
     * @param to
     *            The stream we write the tagged value to
     * @param typeTag
     *            Read the value content based on this typeTag
     * @param errorCode
     *            The error code to throw in case the typeTag is not recognized
     * @throws IOException
     *             In case an I/O error occurred on either streams.
     */
    public static void writeTaggedValue(DataInputStream from, DataOutputStream to, byte typeTag, short errorCode)
            throws IOException {
        // Our writing always starts with the typeTag.
        to.writeByte(typeTag);
        // The rest of the data depends on the tag.
        switch (typeTag) {
        // Tags 66 and 90 carry a single byte, 83 a short, and the int group a four-byte value, so
        // the number of bytes consumed from from must match what the peer sent for that tag.
        case 66:
        case 90:
            to.writeByte(from.readByte());
            break;
        case 73:
        case 76:
        case 91:
        case 115:
            to.writeInt(from.readInt());
            break;
        case 83:
            to.writeShort(from.readShort());
            break;
        default:
            Log.LOG(3, "Unknown type: " + typeTag);
            // The unknown tag has already been written to to before this throw, so the output
            // stream is left partly written.
            throw new InvalidRequestException(errorCode);
        }
    }

    /**
     * Get the ClassDebugInfo corresponding to an objectID.
     */
    private static ClassDebugInfo getReferenceType(VmState state, ClassicProxyProtocol proxy, int objectID)
            throws Exception {
        // Contact the actual VM to get the classVMData corresponding to this
        // object.
        byte[] data = new byte[] { (byte) VMPacketHandler.CommandCode.GET_OBJECT_CLASS.getTag(), 0x02, // length
                (byte) (objectID >> 8), (byte) (objectID), };
        // A synchronous round trip made while the caller is still building its own request, so the
        // answer is available right away.
        DataInputStream answer = proxy.sendToVmSync(data);

        // Only a simple-object header is resolved; array headers and unknown VM data both end in
        // error 20 below.
        byte typeTag = answer.readByte();
        if (typeTag == Header_Simple_Object) {
            // read() yields the package ID as 0 to 255, and the location is masked to an unsigned
            // 16-bit value.
            short packageID = (short) answer.read();
            int location = answer.readShort() & 0xFFFF;
            // We have the packageID and location for the class, now we need
            // to convert this to a classID.
            ClassDebugInfo classRef = state.classes().getClassByVMData(packageID, location);
            if (classRef != null) {
                // The class found by VM data is looked up again by its class ID, and that second
                // result is the one returned.
                return state.classes().getClassByID(classRef.getClassID());
            }
        }
        // Not a known simple object.
        throw new InvalidRequestException(20);
    }

    /**
     * Same tag-to-width mapping as the stream overload, but the value comes from an int argument
     * and tag 115 is not accepted; it raises errorCode like any other unknown tag.
     */
    static void writeTaggedValue(int value, DataOutputStream to, byte typeTag, short errorCode)
            throws IOException {
        // Our writing always starts with the typeTag.
        to.writeByte(typeTag);
        // The rest of the data depends on the tag.
        switch (typeTag) {
        case 66:
        case 90:
            to.writeByte(value);
            break;
        case 73:
        case 76:
        case 91:
            to.writeInt(value);
            break;
        case 83:
            to.writeShort((short) value);
            break;
        default:
            Log.LOG(3, "Unknown type: " + typeTag);
            throw new InvalidRequestException(errorCode);
        }
    }


    /**
     * Passed to ChainPacketHandler as the chunk bound for both the GetValues and SetValues
     * handlers.
     */
    public static final int MAX_GET_VALUES_PER_REQUEST = 50;

    /**
     * Copies numArguments tagged values.
     * 
     * @param fromIde
     *            the stream the tagged values are read from
     * @param toVm
     *            the stream the tagged values are written to
     * @param numArguments
     *            the number of tagged values to copy
     */
    static void writeArgumentList(DataInputStream fromIde, DataOutputStream toVm, int numArguments)
            throws IOException {
        // Each argument arrives as a tag byte followed by its value. An end of stream reads as -1,
        // becomes tag -1, and fails with error 20 in writeTaggedValue.
        for (int i = 0; i < numArguments; i++) {
            // We receive a tagged value, so first, grab the tag
            byte typeTag = (byte) fromIde.read();
            writeTaggedValue(fromIde, toVm, typeTag, (short) 20);
        }
    }

    /**
     * Replaces the IDE's 64-bit field ID with the three-byte VM form, a one-byte package ID and a
     * 16-bit location, and returns the field info so the caller can append the type or token.
     */
    static FieldDebugInfo copyFieldHeader(VMClassPool classes, DataInputStream in,
            DataOutputStream out) throws IOException {
        // The Field id is composed of the class id and index
        long fieldID = in.readLong();
        // Read classID and index from the fieldID.
        FieldDebugInfo fieldDebugInfo = classes.findFieldInfoByIndex(fieldID);
        // Both the field lookup and the class lookup fail with error 25, and nothing is written to
        // out in either case.
        if (fieldDebugInfo == null) {
            throw new InvalidRequestException(25);
        }
        int classID = extractClassId(fieldID);
        // Get the ClassDebugInfo corresponding to the classID
        ClassDebugInfo cl = classes.getClassByID(classID);
        if (cl == null) {
            throw new InvalidRequestException(25);
        }
        out.writeByte(cl.getPackageID());
        out.writeShort(cl.getLocation());
        return fieldDebugInfo;
    }

    static void registerObjectReferenceConverters(ClassicProxyProtocol proxy) {
        // Command 1 answers an object's reference type. Negative IDs never reach the VM and are
        // answered with the system class ID.
        proxy.addConverter(9, 1, new ClassicPacketHandlerImpl(
                VMPacketHandler.CommandCode.GET_OBJECT_CLASS) {

            @Override
            public ClassicPacketHandler.DeliveryType handleRequest(HandlerState handlerState, DataOutputStream toVm)
                    throws Exception {
                int objectID = handlerState.in.readInt();
                Log.LOG(3, "ObjectReference:GetReferenceType (handleRequest objectID: "
                        + objectID + ")");
                // Special object IDs are answered with the system class ID
                if (objectID == -32 || objectID == -31 || (objectID & 0x80000000) != 0) {
                    int classID = this.proxy.state().pool.getSystemClass().getClassID();
                    handlerState.args.put("systemClassID", classID);
                    // NONE means no VM packet is sent. processResponseData detects this case
                    // through the systemClassID entry in args.
                    return ClassicPacketHandler.DeliveryType.NONE;
                }
                // Only the low 16 bits of the ID are sent to the VM.
                toVm.writeShort((short) objectID);
                return ClassicPacketHandler.DeliveryType.NORMAL;
            }

            @Override
            public void processResponseData(HandlerState hState, DataInputStream fromVm, int length)
                    throws Exception {
                Log.LOG(3, "ObjectReference:GetReferenceType (processResponseData)");
                Integer systemClassID = (Integer) hState.args.get("systemClassID");
                if (systemClassID != null) {
                    // Type tag 1 is written before a class ID for both system classes and simple
                    // objects; arrays use 3 below.
                    hState.out.writeByte(1);
                    hState.out.writeInt(systemClassID);
                    return;
                }
                byte typeTag = fromVm.readByte();
                if (typeTag == ObjectReferenceConverters.Header_Simple_Object) {
                    hState.out.writeByte(1);
                    short packageID = (short) fromVm.readByte();
                    int location = fromVm.readShort();
                    ClassDebugInfo classRef = this.proxy.state().classes()
                            .getClassByVMData(packageID, location);
                    // A class the pool does not yet know is added as a stub from its VM data, so
                    // this path always yields a class ID instead of an error.
                    if (classRef == null) {
                        classRef = this.proxy.state().classes()
                                .createStubOnVMData(packageID, location);
                    }
                    hState.out.writeInt(classRef.getClassID());
                } else {
                    // Otherwise the object is an array.
                    hState.out.writeByte(3);
                    String signature = null;
                    switch (typeTag) {
                    case Header_ArrayType_Boolean:
                        signature = "[Z";
                        break;
                    case Header_ArrayType_Byte:
                        signature = "[B";
                        break;
                    case Header_ArrayType_Short:
                        signature = "[S";
                        break;
                    case Header_ArrayType_Int:
                        signature = "[I";
                        break;
                    case Header_ArrayType_Reference:
                        // The next 3 bytes represent the class info
                        short compClassPackageID = (short) fromVm.readByte();
                        int compClassLocation = fromVm.readShort();
                        ClassDebugInfo classRef = this.proxy.state().classes()
                                .getClassByVMData(compClassPackageID, compClassLocation);
                        if (classRef == null) {
                            throw new InvalidRequestException(20);
                        }
                        String compClassSignature = classRef.getClassSignature();
                        signature = "[" + compClassSignature;
                        break;
                    default:
                        Log.LOG(3, "Unknown array type: " + typeTag);
                        throw new InvalidRequestException(20);
                    }
                    // The array class is looked up by its built signature, such as "[S" for a
                    // short array.
                    int classID = this.proxy.state().classes().getClassBySignature(signature)
                            .getClassID();
                    hState.out.writeInt(classID);
                }
            }
        });
        // Command 2 reads field values in chunks of at most MAX_GET_VALUES_PER_REQUEST fields per
        // VM request.
        proxy.addConverter(9, 2, new ChainPacketHandler(
                VMPacketHandler.CommandCode.GET_INSTANCE_FIELD, MAX_GET_VALUES_PER_REQUEST) {

            @Override
            protected int startChain(HandlerState state) throws Exception {
                // The object ID is kept in args because it must be repeated at the head of every
                // chunk sent to the VM.
                state.args.put("objectID", state.in.readInt());
                int numFields = state.in.readInt();
                // The total field count is written to the IDE once, here, rather than once per
                // chunk.
                state.out.writeInt(numFields);
                return numFields;
            }

            @Override
            protected void
                    handleChunk(boolean isHead, HandlerState state, DataOutputStream toVm,
                            int chunkSize) throws Exception {
                int objectID = getInt(state.args, "objectID");
                toVm.writeShort((short) objectID);
                Log.LOGN(3, "objectID: " + objectID);
                // The chunk size must fit in one byte, which the bound of 50 ensures.
                toVm.writeByte(chunkSize);
                for (int field = 0; field < chunkSize; field++) {
                    FieldDebugInfo fieldDebugInfo = copyFieldHeader(this.proxy.state().classes(),
                            state.in, toVm);
                    Log.LOGN(3, "field type: " + fieldDebugInfo.getType());
                    // For each field the VM receives the three-byte class header, the field's type
                    // tag and its token byte.
                    toVm.writeByte(ReferenceTypeConverters.getTypeTag(fieldDebugInfo.getType()));
                    int token = fieldDebugInfo.getContents();
                    toVm.writeByte(token);
                    Log.LOGN(3, "token: " + token);
                }
            }

            @Override
            protected void handleResponseChunk(boolean isHead, HandlerState state, int chunkSize,
                    DataInputStream in, int length) throws Exception {
                // Skip the value count
                in.readByte();
                EncodingUtils.copy(in, state.out, length - 1);
            }
        });
        // Command 3 writes field values in the same chunked form as command 2, but each entry
        // carries a value instead of a type tag.
        proxy.addConverter(9, 3, new ChainPacketHandler(
                VMPacketHandler.CommandCode.SET_INSTANCE_FIELD, MAX_GET_VALUES_PER_REQUEST) {

            @Override
            protected int startChain(HandlerState state) throws Exception {
                state.args.put("objectID", state.in.readInt());
                int numFields = state.in.readInt();
                state.out.writeInt(numFields);
                return numFields;
            }

            @Override
            protected void
                    handleChunk(boolean isHead, HandlerState state, DataOutputStream toVm,
                            int chunkSize) throws Exception {
                int objectID = getInt(state.args, "objectID");
                toVm.writeShort((short) objectID);
                toVm.writeByte(chunkSize);
                for (int field = 0; field < chunkSize; field++) {
                    FieldDebugInfo fieldDebugInfo = copyFieldHeader(this.proxy.state().classes(),
                            state.in, toVm);
                    String fieldType = fieldDebugInfo.getType();
                    byte typeTag = ReferenceTypeConverters.getTypeTag(fieldType);
                    int token = fieldDebugInfo.getContents();
                    // The token is written before the value. writeTaggedValue then emits the tag
                    // derived from the field type and reads the untagged value from the IDE
                    // stream, failing with error 25 on an unknown tag.
                    toVm.writeByte(token);
                    Log.LOGN(3, "token: " + token);
                    writeTaggedValue(state.in, toVm, typeTag, (short) 25);
                }
            }
        });
        // Command 5 is rejected with error code 99.
        proxy.addConverter(9, 5, new UnsupportedOperationHandler(
                (short) 99));
        // Command 6 invokes a method on an object. System classes and the case matched by
        // isFake_toString are answered locally with a made-up return value.
        proxy.addConverter(9, 6, new ClassicPacketHandlerImpl(
                VMPacketHandler.CommandCode.INVOKE_METHOD) {
            @Override
            public ClassicPacketHandler.DeliveryType handleRequest(HandlerState handlerState, DataOutputStream toVm)
                    throws Exception {
                Log.LOGN(3, "ObjectReference: InvokeMethod");
                int objectID = handlerState.in.readInt();
                // Ignore the thread id
                handlerState.in.readInt();
                int classID = handlerState.in.readInt();
                VMClassPool pool = this.proxy.state().classes();
                ClassDebugInfo cl = pool.getClassByID(classID);
                if (pool.isSystem(cl)) {
                    handlerState.args.put("fakeresponse", classID);
                    return ClassicPacketHandler.DeliveryType.NONE;
                }
                int methodID = handlerState.in.readInt();
                // Makes a separate VM round trip to find the object's own class. It throws error
                // 20 if the object is not a known simple object.
                ClassDebugInfo instanceClass = getReferenceType(this.proxy.state(), this.proxy, objectID);
                MethodDebugInfo method = pool.findMethodInfoByIndex(methodID);
                if (ClassDebugUtils.isFake_toString(instanceClass, method, pool)) {
                    handlerState.args.put("fakeresponse", instanceClass.getClassID());
                    return ClassicPacketHandler.DeliveryType.NONE;
                }
                Log.LOGN(3, "ObjectReference: InvokeMethod " + instanceClass.getClassName() + "." + method.getName());

                // The return tag comes from the method as named by the IDE, before any
                // re-resolution below.
                toVm.writeByte(getReturnTypeTag(method)); // 1. Return type
                int numArguments = handlerState.in.readInt();
                // The count includes the receiver, which is sent first as tag 76 followed by the
                // full 32-bit object ID.
                toVm.writeByte(numArguments + 1);// Always add our own extra argument
                // We always pass an extra argument, that of the this pointer.
                toVm.writeByte(76); // 2. Initialize argument list array
                toVm.writeInt(objectID);
                // Assume this is not a static method invoke
                writeArgumentList(handlerState.in, toVm, numArguments);
                // The options word follows the arguments in the IDE stream, so it can only be read
                // after all arguments have been copied.
                int options = handlerState.in.readInt();
                // When the bit with value 2 is clear, the method is re-resolved against the
                // object's runtime class before its address is taken.
                if ((options & 2) == 0) {
                    method = PacketEncodingUtils.resolveMethod(this.proxy.state().classes(), methodID,
                            instanceClass);
                }
                // Make sure the method is not abstract
                int methodAddr = method.getMethodOffset();
                // A zero offset means the method has no body to call, and the request fails with
                // error 23.
                if (methodAddr == 0) {
                    throw new InvalidRequestException(23);
                }
                toVm.writeByte(method.getParent().getPackageID()); //write token from package
                toVm.writeShort(methodAddr); //and offset
                return ClassicPacketHandler.DeliveryType.NORMAL;
            }

            @Override
            public void processResponseData(HandlerState state, DataInputStream fromVm, int length) throws Exception {
                // Removing the entry keeps a stale fake answer from leaking into the next
                // invocation that uses this handler.
                Object arg = state.args.remove("fakeresponse");
                if (arg != null) {
                    // string-tagged return value with the id, followed by a null exception object
                    byte[] fakeReturnValue = new byte[] {115, 0, 0, 0, 0, 76, 0, 0, 0, 0 };
                    int id = (Integer) arg;
                    // The ID is stored big-endian in bytes 1 to 4, so 0x01020304 fills them with
                    // 1, 2, 3, 4, and the trailing tag 76 and four zero bytes stay as given.
                    fakeReturnValue[1] = (byte) ((id >>> 24) & 0xFF);
                    fakeReturnValue[2] = (byte) ((id >>> 16) & 0xFF);
                    fakeReturnValue[3] = (byte) ((id >>> 8) & 0xFF);
                    fakeReturnValue[4] = (byte) (id & 0xFF);
                    Log.LOG(3, "use fake String " + Arrays.toString(fakeReturnValue));
                    EncodingUtils.copy(new ByteArrayInputStream(fakeReturnValue), state.out, fakeReturnValue.length);

                } else {
                    // Real VM answers are passed to the IDE unchanged.
                    EncodingUtils.copy(fromVm, state.out, length);
                }
            }
        });

        // Commands 7 and 8 are handled by FixedDataHandler instances.
        proxy.addConverter(9, 7, new FixedDataHandler());
        proxy.addConverter(9, 8, new FixedDataHandler());
        // Command 9 checks whether an object was collected. It sends the low 16 bits of the ID and
        // relays the VM's answer verbatim.
        proxy.addConverter(9, 9, new ClassicPacketHandlerImpl(
                VMPacketHandler.CommandCode.IS_COLLECTED) {

            @Override
            public ClassicPacketHandler.DeliveryType handleRequest(HandlerState handlerState, DataOutputStream toVm)
                    throws Exception {
                Log.LOGN(3, "ObjectReference: IsCollected");
                int objectID = handlerState.in.readInt();
                toVm.writeShort((short) objectID);
                return ClassicPacketHandler.DeliveryType.NORMAL;
            }

            @Override
            public void processResponseData(HandlerState state, DataInputStream fromVm, int length) throws Exception {
                EncodingUtils.copy(fromVm, state.out, length);
            }
        });

    }
}
