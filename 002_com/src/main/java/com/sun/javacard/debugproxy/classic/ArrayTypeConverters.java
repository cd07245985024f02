/*
 * Converts the JDWP ArrayType NewInstance command into the VM's new-array message. The handler
 * resolves the array type ID through the proxy's class table and derives the element type from the
 * array signature. It then writes the element type tag and count. When the element is not one of
 * the listed primitive types, it adds the element class's package ID and location. The VM's reply
 * goes back to the IDE unchanged.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ArrayTypeConverters {

    static void registerArrayTypeConverters(final ClassicProxyProtocol proxy) {
        // Define Array Type Converters (4, x)
        // New Instance
        proxy.addConverter(4 /* Array Type Command Set */,
                1 /* New Instance */,
                new ClassicPacketHandlerImpl(
                        VMPacketHandler.CommandCode.NEW_ARRAY) {
                    public DeliveryType handleRequest(
                            HandlerState handlerState, DataOutputStream toVm)
                            throws Exception {
                        Log.LOGN(3, "ArrayType: NewInstance");
                        int arrayTypeID = handlerState.in.readInt();
                        int count = handlerState.in.readInt();
                        // Three checks guard the message. The ID must be known (INVALID_OBJECT),
                        // it must carry the array type tag, and its signature must have at least
                        // one character after the first (both INVALID_ARRAY).
                        ClassDebugInfo cl = this.proxy.state().classes()
                                .getClassByID(arrayTypeID);
                        if (cl == null) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_OBJECT);
                        }
                        if (cl.getJDWPTypeTag() != JDWPConstants.TypeTag.ARRAY) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_ARRAY);
                        }
                        String signature = cl.getClassSignature();
                        if (signature == null || signature.length() == 1) {
                            throw new InvalidRequestException(
                                    JDWPConstants.Error.INVALID_ARRAY);
                        }
                        // Drops the leading array marker, so "[S" gives "S" and "[Lpkg/Foo;" gives
                        // "Lpkg/Foo;".
                        String elementTypeSignature = signature.substring(1);
                        byte tag = ReferenceTypeConverters
                                .getTypeTag(elementTypeSignature);
                        toVm.writeByte(tag);
                        // The element count goes out as 2 bytes, keeping only its low 16 bits.
                        toVm.writeShort((short) count);
                        // 'B', 'Z', 'S', 'I': primitive element types need no class reference
                        if (tag != 66 &&
                               tag != 90 &&
                               tag != 83 &&
                               tag != 73) {
                            // A reference element type must name a class the proxy knows, because
                            // the VM message identifies it by package ID and location rather than
                            // by signature.
                            ClassDebugInfo elemInfo = this.proxy.state()
                                    .classes().getClassBySignature(
                                            elementTypeSignature);
                            if (elemInfo == null) {
                                throw new InvalidRequestException(
                                        JDWPConstants.Error.INVALID_ARRAY);
                            }
                            toVm.writeByte((byte) elemInfo.getPackageID());
                            toVm.writeShort((short) elemInfo.getLocation());
                        }
                        return ClassicPacketHandler.DeliveryType.NORMAL;
                    }

                    public void processResponseData(HandlerState state,
                            DataInputStream fromVm, int length)
                            throws Exception {
                        // The whole reply body of length bytes is copied to the IDE.
                        EncodingUtils.copy(fromVm, state.out, length);
                    }
                });
    }
}
