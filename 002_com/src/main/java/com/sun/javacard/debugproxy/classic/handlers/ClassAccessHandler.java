/*
 * Fetches the VM's list of loaded packages and maps each reported AID to its ClassFileTokens
 * entry. Each package is registered in the proxy's class table at its list position. The table is
 * then marked initialized, so later requests skip the VM round trip. Either way, processParameters
 * lets a subclass write the reply afterwards.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ClassAccessHandler extends ClassicPacketHandlerImpl {

	private Map<String, ClassFileTokens> map;
	
	public ClassAccessHandler(Map<String, ClassFileTokens> map) {
		super(VMPacketHandler.CommandCode.GET_PACKAGES_LIST);
		this.map = map;
	}

	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
		// Once the class table is initialized, NONE skips asking the VM again.
		return proxy.state().classes().isInitialized() ? DeliveryType.NONE : DeliveryType.IMMEDIATELY;
	}
	
	@Override
	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		if (!proxy.state().classes().isInitialized()) {
			decodeResponseData(in);
			proxy.state().classes().init();
		}
		
		processParameters(state.out, state.args);		
	}
	
	public void decodeResponseData(DataInputStream in) throws Exception {
		byte[] buff = new byte[16];
		// The reply starts with an unsigned count byte. Each package then follows as an unsigned
		// length byte and that many AID bytes.
		int count = in.readByte() & 0xFF;
		int index = 0;
		for (int i = 0; i < count; i++) {
			int length = in.readByte() & 0xFF;
			if (in.read(buff, 0, length) == -1) {
				throw new Exception("Read failed");
			}
			String key = Utils.canonize(buff, 0, length);
			ClassFileTokens pack = map.get(key);
			// A package with no matching entry still uses up its index, so the indexes stay in
			// line with the VM's list order. The miss is only logged.
			if (!proxy.state().classes().addLoadedPackage(index, pack)) {
				Log.LOG(3, "WARNING: cannot find a cap file for the AID=" + key);
			}
			index++;
		}
	}
	
	public abstract void processParameters(DataOutputStream out, HashMap<String, Object> args) throws Exception;
	
}
