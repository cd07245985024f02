/*
 * Answers an IDE class query locally. It reads a class id from the request and looks up that
 * class's debug info. A subclass writes the reply into a buffer, which is stored in the args map.
 * processResponseData later copies those stored bytes to the output. An unknown id goes to
 * processNullClass, whose default refuses it with error 20. Any other failure is logged and also
 * reported as error 20.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class ClassInfoPacketHandler extends ClassicPacketHandlerImpl {
	
	public static final String RESPONSE_KEY = "class-processing-result";
	private String name;

	public ClassInfoPacketHandler() {
		this("ClassInfoPacketHandler");
	}
	
	public ClassInfoPacketHandler(String name) {
		super(VMPacketHandler.CommandCode.NONE);
		// The name only serves as a prefix in log messages.
		this.name = name + " cmd";
	}

	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
		// The class id is the first int of the request payload.
		int cid = state.in.readInt();
		try {
			ClassDebugInfo classFile = proxy.state().classes().getClassByID(cid);
			
			Log.LOGN(3, name + ": class id = " + Integer.toHexString(cid) + " -> " + classFile);
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			DataOutputStream toIde = new DataOutputStream(buff);
			
			if (classFile != null) {
				handleClass(state.in, toIde, cid, classFile);
			} else {
				// A subclass can override processNullClass to write a reply for an unknown id and
				// return true.
				if (!processNullClass(state.in, toIde, cid)) {
					throw new InvalidRequestException(20);
				}
			}
			
			toIde.flush();
			
			// The whole reply is buffered, so nothing reaches the IDE before the response step.
			state.args.put(RESPONSE_KEY, buff.toByteArray());
			
			return DeliveryType.NONE;
		} catch (InvalidRequestException e) {
			// Rethrown unchanged so that its own error code is not wrapped by the general catch
			// below.
			throw e;
		} catch (Exception e) {
			Log.LOGN(1, name + ": exception " + e);
			throw new InvalidRequestException((short) 20, e);
		}
	}

	@Override
	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		byte[] data = (byte[]) state.args.get(RESPONSE_KEY);
		// When nothing was stored, for example because handleRequest threw, nothing is written.
		if (data != null) {
			state.out.write(data, 0, data.length);
		}
	}
	
	public boolean processNullClass(DataInputStream fromIde, DataOutputStream toIde, int cid) throws Exception {
		Log.LOGN(1, "Couldn't get ClassFile object for " + name);
		return false;
	}
	
	public abstract void handleClass(DataInputStream fromIde, DataOutputStream toIde, int cid, ClassDebugInfo classFile) throws Exception;
	
	
}
