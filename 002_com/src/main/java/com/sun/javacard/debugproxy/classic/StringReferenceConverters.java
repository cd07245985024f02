package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class StringReferenceConverters {

	static void registerStringReferenceConverters(final ClassicProxyProtocol proxy) {

		proxy.addConverter(10,
				1, new ClassicPacketHandlerImpl(
						VMPacketHandler.CommandCode.GET_STRING_VALUE) {

					@Override
					public DeliveryType handleRequest(HandlerState state,
							DataOutputStream toVm) throws Exception {
						int stringObjectID = state.in.readInt();
						Log.LOG(3,
								"StringReference:GetReferenceValue (handleRequest stringObjectID: " + stringObjectID
										+ ")");
						// The ID is first tried as a class ID. A match is answered locally with
						// the class name, so such IDs never reach the VM.
						ClassDebugInfo cdi = proxy.state().classes().getClassByID(stringObjectID);
						if (cdi != null) {
							// this is a java string representation of a class (i.e. a "JVM String")
							// the VM doesn't know anything about this, so respond with the string
							// contents directly to the IDE
							EncodingUtils.writeString(state.out, cdi.getClassName());
							return DeliveryType.NONE;
						}
						else {
						// otherwise we assume this refers to a real JAVA (i.e. the card) String object 
						// ask the card to do the work
						toVm.writeShort((short)stringObjectID); // transform to 16 bit
						// Only the low 16 bits are sent to the VM, so 0x00010005 goes out as
						// 0x0005.
						return DeliveryType.NORMAL;
						}
					}

					public void processResponseData(HandlerState state,
							DataInputStream in, int length) throws Exception {
						Log.LOG(3, "StringReference:GetReferenceValue (processResponseData)");
						// The VM's string value is re-encoded as a JDWP string for the IDE.
						final String str = EncodingUtils.readJDWPStringValue(in);
						EncodingUtils.writeString(state.out, str);
					}
				});

	}

}
