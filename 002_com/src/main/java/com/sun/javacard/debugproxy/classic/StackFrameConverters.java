/*
 * Registers the stack-frame handlers of command set 16, which turn IDE requests about local
 * variables into GET_LOCAL_VARIABLES and SET_LOCAL_VARIABLES requests for the VM. Before any VM
 * traffic, each handler reads and checks the thread through ThreadConverters. The chained handlers
 * keep the frame ID between steps in state.args. GetValues also keeps the slot tags it forwarded,
 * so the response values can be decoded. ThisObject asks for slot 0 only when the frame's method
 * is not static, and otherwise answers a null reference itself.
 */
package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ChainPacketHandler;
import com.sun.javacard.debugproxy.comm.EncodingUtils;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class StackFrameConverters {

	static void registerStackFrameConverters(final ClassicProxyProtocol proxy) {
		proxy.addConverter(16,
				1,
				new ChainPacketHandler(VMPacketHandler.CommandCode.GET_LOCAL_VARIABLES,
						32) {

					protected int startChain(HandlerState state) throws Exception {
						Log.LOG(3, "StackFrame:GetValues (startChain)");
						ThreadConverters.readThreadId(state);
						ThreadConverters.checkVMThread(state);
						state.args.put("frame-id", state.in.readInt());

						// The slot count is echoed into the reply and also returned as the chain's
						// item count.
						int length = state.in.readInt();
						state.out.writeInt(length);
						
						return length;
					}

					protected void handleChunk(boolean isHead, HandlerState state,
							DataOutputStream toVm, int chunkSize) throws Exception {
						// write(int) emits only the low byte, so the frame ID and the chunk size
						// each reach the VM as one byte; frame 2 with 3 slots sends 0x02 0x03.
						toVm.write(((Integer) state.args.get("frame-id")).intValue());
						toVm.write(chunkSize);
						byte[] tags = new byte[chunkSize];
						for (int i = 0; i < chunkSize; ++i) {
							// Each slot is forwarded as a one-byte index followed by its tag byte.
							int index = EncodingUtils.copyIntAsByte(state.in, toVm);
							// record the type tags we read for this slot
							tags[i] = EncodingUtils.copyByte(state.in, toVm);
							
							Log.LOG(3, "slot#" + i + " index: " + index + " tag:" + tags[i]);
						}
						// Replaced with every chunk, so the response handler decodes values with
						// the tags of the chunk just sent.
						state.args.put("tags", tags);
					}

					protected void handleResponseChunk(boolean isHead,
							HandlerState state, int chunkSize, DataInputStream in,
							int length) throws Exception {
						final byte[] tags = (byte[]) state.args.get("tags");
						// Values come back in slot order, each decoded by the tag that was sent
						// for it.
						for (byte tag : tags) {
							EncodingUtils.copyTypeFromVmToIDE(tag, in, state.out);
						}
					}
				});

		proxy.addConverter(16,
				2, new ChainPacketHandler(
						VMPacketHandler.CommandCode.SET_LOCAL_VARIABLES, 32) {

					protected int startChain(HandlerState state) throws Exception {
						// read threadid, frameid
						ThreadConverters.readThreadId(state);
						ThreadConverters.checkVMThread(state);

						state.args.put("frame-id", state.in.readInt());
						// Unlike GetValues, the slot count is returned but not copied into the
						// reply.
						return state.in.readInt();
					}

					protected void handleChunk(boolean isHead, HandlerState state,
							DataOutputStream toVm, int chunkSize) throws Exception {
						toVm.write(((Integer) state.args.get("frame-id")).intValue());
						toVm.write(chunkSize);
						for (int i = 0; i < chunkSize; ++i) {
							EncodingUtils.copyIntAsByte(state.in, toVm); // index

							EncodingUtils.copyTypeFromIDEtoVm(state.in, toVm);
						}
					}
				});

		proxy.addConverter(16,
				3,
				new ThreadConverters.ThreadPacketHandler(VMPacketHandler.CommandCode.GET_LOCAL_VARIABLES) {

					@Override
					protected DeliveryType handleVMThread(HandlerState state,
							DataInputStream fromIde, DataOutputStream toVm)
							throws IOException {
						Log
								.LOG(3,
										"StackFrame:ThisObject (handleVMThread)");
						int frameID = fromIde.readInt(); // frame
						Location[] stack = proxy.state().getStack();
						boolean isThisDefined = false;
						// A frame ID at or beyond the known stack depth leaves isThisDefined false
						// and gets the null reply.
						if (stack.length > frameID) {
							final int accessFlags = stack[frameID].meth
									.getAccessFlags();
							isThisDefined = !(Modifier.isStatic(accessFlags));
						} 
						if (isThisDefined) {
							toVm.writeByte((byte) frameID); // frameID,1 is number of args, slot 0, tag 76/L (object) == this object
							toVm.writeByte(1);
							toVm.writeByte(0);
							toVm.writeByte(76);
							return DeliveryType.IMMEDIATELY;
						} else {
							// return a "NULL" reference
							// no outgoing data to the VM
							state.out.writeByte(76);
							state.out.writeInt(0);
							return DeliveryType.NONE;
						}
					}

					public void processResponseData(HandlerState state,
							DataInputStream in, int length) throws Exception {
						// The VM replies with a tag byte and a 4-byte value, both copied unchanged
						// into the IDE reply; an 's' tag is only logged.
						byte type = in.readByte();
						if (type == 's') {
							Log.LOG(3, "JDWP String type received from VM: "+type+" == "+(char)type);
						}
						state.out.writeByte(type);
						state.out.writeInt(in.readInt()); // value
					}

				});

	}

}
