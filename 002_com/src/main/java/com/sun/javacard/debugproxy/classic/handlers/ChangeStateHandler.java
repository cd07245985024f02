/*
 * Moves the VM to the target state given at construction. It asks the VM only when the current
 * state differs and the proxy's bookkeeping allows it. When a request is sent, a one-shot latch is
 * placed on the handler state, and processResponseData blocks on it until something else releases
 * it.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VmState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;

public class ChangeStateHandler extends ClassicPacketHandlerImpl {
	
	private VmState.State state;

	public ChangeStateHandler(VmState.State state) {
		super(VMPacketHandler.CommandCode.SET_STATE);
		this.state = state;
	}

	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm)
			throws Exception {
		boolean doStateChange = proxy.state().getState() != this.state;
		VmState.State current = proxy.state().getState();
		Log.LOG(4, "BP:STATE:" + current + " -> " + this.state + " queue="
				+ proxy.state().eventQueue());
		// A resume with events still queued syncs the queue instead of contacting the VM.
		if (this.state == VmState.State.RUNNING && !proxy.state().eventQueue().isEmpty()) {			
			proxy.events.syncQueue();
			return DeliveryType.NONE;
		}

		// A repeated suspend only updates the proxy's suspend bookkeeping. For a resume, resume()
		// is always called, but the VM is contacted only when it returns 0.
		if (this.state == VmState.State.SUSPENDED
				&& current == VmState.State.SUSPENDED) {
			proxy.state().suspend();
			doStateChange = false;
		} else if (this.state == VmState.State.RUNNING) {
			doStateChange &= proxy.state().resume() == 0;
		}
		
		if (doStateChange) {
			state.lock = new CountDownLatch(1);
			proxy.events.requestVMStateChange(this.state, state, toVm);
			return DeliveryType.IMMEDIATELY;
		} else {
			// Cleared so that the response step does not wait.
			state.lock = null;
			return DeliveryType.NONE;
		}
	}
	
	@Override
	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		if (state.lock != null) {
			state.lock.await();
		}
	}

}
