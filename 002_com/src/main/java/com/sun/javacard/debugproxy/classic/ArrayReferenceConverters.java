/*
 * Translates the JDWP ArrayReference commands Length, GetValues and SetValues into the VM's
 * command messages, and turns the replies back into JDWP form. The 4-byte IDs and indices from the
 * IDE go out as 2-byte fields. GetValues and SetValues run as chains. startChain parses the
 * request once into the shared args map, then each handleChunk call sends one part of the range
 * and advances the stored first index. SetValues first asks the VM for the array's element size
 * through getElementSize.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ChainPacketHandler;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ArrayReferenceConverters {

    /**
     * Per-request element limits, handed to the GetValues and SetValues chain handlers.
     */
    public static final int MAX_GET_VALUES_PER_REQUEST = 49;
    public static final int MAX_SET_VALUES_PER_REQUEST = 61;

    /**
     * Sends a synchronous get-object-class query with the two low bytes of objectID, high byte
     * first. It maps the type byte at the start of the reply to a per-element byte count; any tag
     * not listed raises INVALID_OBJECT.
     */
    private static int getElementSize(ClassicProxyProtocol proxy, int objectID)
            throws Exception {
        // send an obj:get class message to find its type
        byte[] data = { (byte) VMPacketHandler.CommandCode.GET_OBJECT_CLASS
                .getTag(), 2, (byte) (objectID >> 8), (byte) (objectID), };
        DataInputStream answer = proxy.sendToVmSync(data);
        byte typeTag = answer.readByte();
        switch (typeTag) {
        case (byte) -32: // int
        case (byte) -64: // int
            return 4;
        case (byte) -96: // short
            return 2;
        case (byte) -128: // byte
        case (byte) 96: // byte
            return 1;
        }
        throw new InvalidRequestException(JDWPConstants.Error.INVALID_OBJECT);
    }

    static void registerArrayReferenceConverters(ClassicProxyProtocol proxy) {
        // Array Reference Command Set (13)
        proxy.addConverter(13, 1, new ClassicPacketHandlerImpl(
                VMPacketHandler.CommandCode.GET_ARRAY_LENGTH) {
            public ClassicPacketHandler.DeliveryType handleRequest(
                    HandlerState handlerState, DataOutputStream toVm)
                    throws Exception {
                Log.LOGN(3, "ArrayReference: Length");
                int arrayID = handlerState.in.readInt();
                // Only the low 16 bits of the IDE's 4-byte array ID are forwarded.
                toVm.writeShort((short) arrayID);
                return ClassicPacketHandler.DeliveryType.NORMAL;
            }

            public void processResponseData(HandlerState hState,
                    DataInputStream fromVm, int length) throws Exception {
                // The VM answers with a 2-byte length, widened here to the 4-byte int JDWP
                // expects.
                hState.out.writeInt(fromVm.readShort());
            }
        });
        proxy.addConverter(13, 2, new ChainPacketHandler(
                VMPacketHandler.CommandCode.GET_ARRAY_VALUES,
                MAX_GET_VALUES_PER_REQUEST) {

            @Override
            protected int startChain(HandlerState state) throws Exception {
                Log.LOGN(3, "ArrayReference: GetValues");
                // Saved in args because handleChunk runs later, once per chunk, and reads these
                // values back from the map rather than from the stream.
                state.args.put("arrayID", state.in.readInt());
                state.args.put("firstIndex", state.in.readInt());
                int length = state.in.readInt();
                state.args.put("totalLength", length);
                // The requested element count is returned as the size of the chain.
                return length;
            }

            @Override
            protected void handleChunk(boolean isHead, HandlerState state,
                    DataOutputStream toVm, int chunkSize) throws Exception {
                int arrayID = (Integer) state.args.get("arrayID");
                int firstIndex = (Integer) state.args.get("firstIndex");
                toVm.writeShort((short) arrayID);
                toVm.writeShort((short) firstIndex);
                toVm.writeShort((short) chunkSize);

                // Advances the start index by this chunk's size so the next chunk continues where
                // this one ended; a first index of 10 and a chunk of 49 leaves 59 for the next
                // request.
                state.args.put("firstIndex", firstIndex + chunkSize);
            }

            @Override
            protected void handleResponseChunk(boolean isHead,
                    HandlerState state, int chunkSize, DataInputStream in,
                    int length) throws Exception {
                byte jdwpTag = in.readByte();
                in.readInt(); // chunk length (replaced by the total length)
                // Only the head chunk writes the JDWP array-region header, using the full
                // requested count instead of the chunk's own, so the IDE sees one region whose
                // values are the chunks appended in order.
                if (isHead) {
                    state.out.writeByte(jdwpTag);
                    state.out.writeInt((Integer) state.args.get("totalLength"));
                }
                // Copies what follows the 1-byte tag and 4-byte count just read; a 25-byte reply
                // body yields 20 bytes of values.
                EncodingUtils.copy(in, state.out, length - 5);
            }

        });
        proxy.addConverter(13, 3, new ChainPacketHandler(
                VMPacketHandler.CommandCode.SET_ARRAY_VALUES,
                MAX_SET_VALUES_PER_REQUEST) {

            // JDWP's SetValues reply has no body, so nothing from the VM reply is passed on.
            @Override
            protected void handleResponseChunk(boolean isHead,
                    HandlerState state, int chunkSize, DataInputStream in,
                    int length) throws Exception {
            }

            @Override
            protected int startChain(HandlerState state) throws Exception {
                Log.LOGN(3, "ArrayReference: SetValues");
                int arrayID = state.in.readInt();
                state.args.put("arrayID", arrayID);
                state.args.put("firstIndex", state.in.readInt());
                int length = state.in.readInt();
                state.args.put("totalLength", length);
                // Queried once, before any chunk is sent, because every handleChunk call needs it
                // to know how many value bytes to take from the IDE stream.
                state.args.put("elementSize", getElementSize(proxy, arrayID));
                return length;
            }

            @Override
            protected void handleChunk(boolean isHead, HandlerState state,
                    DataOutputStream toVm, int chunkSize) throws Exception {
                int arrayID = (Integer) state.args.get("arrayID");
                int firstIndex = (Integer) state.args.get("firstIndex");
                int elementSize = (Integer) state.args.get("elementSize");
                toVm.writeShort((short) arrayID);
                toVm.writeShort((short) firstIndex);
                toVm.writeShort((short) chunkSize);
                // JDWP sends these values untagged, so the byte count is elements times element
                // size; 61 short elements move 122 bytes.
                EncodingUtils.copy(state.in, toVm, chunkSize * elementSize);

                state.args.put("firstIndex", firstIndex + chunkSize);
            }

        });
    }
}
