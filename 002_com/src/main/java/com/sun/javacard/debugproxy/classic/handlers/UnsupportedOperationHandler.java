/*
 * Rejects every request by throwing InvalidRequestException with the error code given at
 * construction.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

import java.io.DataOutputStream;

public class UnsupportedOperationHandler extends ClassicPacketHandlerImpl {
	
	private short errorCode;

	public UnsupportedOperationHandler(short errorCode) {
		super(VMPacketHandler.CommandCode.NONE);
		this.errorCode = errorCode;
	}
	
	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
		// A given instance always reports the same code, so one instance is needed per code.
		throw new InvalidRequestException(errorCode);
	}

}
