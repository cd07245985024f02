/*
 * Replies to the IDE with the same fixed bytes every time, without contacting the VM. The
 * constructor serializes its arguments once, in the order given, in DataOutputStream's big-endian
 * layout.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.comm.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FixedDataHandler extends ClassicPacketHandlerImpl {
	
	private byte[] data;

	public FixedDataHandler(Object... args) {
		super(VMPacketHandler.CommandCode.NONE);
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream ps = new DataOutputStream(buff);
		try {
			for (Object val : args) {
				// Strings go through EncodingUtils. The other types use fixed widths: Integer 4
				// bytes, Short 2, Character 2, Long 8, and Boolean and Byte 1 each. Nulls and
				// values of any other type add no bytes.
				if (val instanceof String) {
					EncodingUtils.writeString(ps, (String) val);
				} else
				if (val instanceof Integer) {
					ps.writeInt((Integer) val);
				} else
				if (val instanceof Short) {
					ps.writeShort((Short) val);
				} else
				if (val instanceof Character) {
					ps.writeChar((Character) val);
				} else 
				if (val instanceof Boolean) {
					ps.writeBoolean((Boolean) val);
				} else
				if (val instanceof Byte) {
					ps.writeByte((Byte) val);
				} else 
				if (val instanceof Long) {
					ps.writeLong((Long) val);
				}
			}
			ps.flush();
		} catch (IOException e) {}
		data = buff.toByteArray();
	}
	
	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
		return DeliveryType.NONE;
	}
	
	@Override
	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		// The same array is written on every call.
		state.out.write(data);
	}
	
	public void setError(boolean error) {}

}
