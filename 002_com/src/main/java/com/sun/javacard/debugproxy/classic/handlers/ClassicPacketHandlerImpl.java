/*
 * Base handler that holds the command code and the proxy. Its default steps write nothing to the
 * VM stream and no reply, so subclasses override only the steps they need. The proxy stays null
 * until init is called.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ClassicPacketHandlerImpl implements ClassicPacketHandler {
	
	protected VMPacketHandler.CommandCode code;
	protected ClassicProxyProtocol proxy;
	
	@Override
	public void init(ClassicProxyProtocol proxy) {
		this.proxy = proxy;
	}
	
	public ClassicPacketHandlerImpl(VMPacketHandler.CommandCode code) {
		this.code = code;
	}
	
	@Override
	public VMPacketHandler.CommandCode getCode() {
		return code;
	}

	@Override
	public DeliveryType handleRequest(HandlerState data, DataOutputStream toVm)
			throws Exception {
		// The default sends nothing and marks the request as needing no VM delivery.
		return DeliveryType.NONE;
	}

	@Override
	public void processResponseData(HandlerState state, DataInputStream in,
			int length) throws Exception {}
	
}
