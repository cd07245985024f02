/*
 * Splits one logical request into a series of VM exchanges of at most limit units each, and keeps
 * its progress in the per-request args map between calls. On the first call startChain returns the
 * total unit count. Each call then sends one chunk through handleChunk and stores the remaining
 * count, the chunk size and whether it was the head. It returns NOT_COMPLETED until the rest fits
 * in one chunk. Each reply goes to handleResponseChunk with the stored chunk facts, and
 * finishChain gets the original total once nothing remains.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;

/**
 * Used to chunk long request into blocks
 * 
 */
public abstract class ChainPacketHandler extends ClassicPacketHandlerImpl {
	
	private static final String COUNT_PROPERTY = "handler.counter";
	
	private static final String TOTAL_COUNT_PROPERTY = "handler.counter.total";
	
	private static final String CHUNK_SIZE_PROPERTY = "handler.chunk.size";
	
	private static final String CHUNK_IS_HEAD_PROPERTY = "handler.chunk.is.head";
	
	protected int limit;

	public ChainPacketHandler(VMPacketHandler.CommandCode code, int limit) {
		super(code);
		this.limit = limit;
	}
	
	@Override
	public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm)
			throws Exception {
		
		// The remaining-count key is written after every chunk, so only the first call of a chain
		// finds it absent.
		boolean isAlreadyStarted = isAlreadyStarted(state.args);
		
		int counter;
		if (isAlreadyStarted) {
			counter = getInt(state.args, COUNT_PROPERTY);
		} else {
			counter = startChain(state);
			state.args.put(TOTAL_COUNT_PROPERTY, counter);
		}

		// Example: limit 100 and 250 units give chunks of 100, 100 and 50, with remaining counts
		// of 150, 50 and 0.
		int chunkSize = counter <= limit ? counter : limit;

		handleChunk(!isAlreadyStarted, state, toVm, chunkSize);
		
		state.args.put(COUNT_PROPERTY, counter - chunkSize);
		state.args.put(CHUNK_SIZE_PROPERTY, chunkSize);
		state.args.put(CHUNK_IS_HEAD_PROPERTY, !isAlreadyStarted);
		
		// This tests the count from before this chunk, so only the final chunk is reported as
		// IMMEDIATELY.
		return counter <= limit ? DeliveryType.IMMEDIATELY
				: DeliveryType.NOT_COMPLETED;
		
	}
	
	@Override
	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		handleResponseChunk((Boolean) state.args.get(CHUNK_IS_HEAD_PROPERTY), state, getInt(state.args, CHUNK_SIZE_PROPERTY), in, length);
		// handleRequest has already stored the remaining count, so zero here means this reply
		// belongs to the final chunk.
		if (getInt(state.args, COUNT_PROPERTY) == 0) {
			finishChain(state, getInt(state.args, TOTAL_COUNT_PROPERTY));
		}
	}

	private static boolean isAlreadyStarted(Map<String, Object> args) {
		return args.containsKey(COUNT_PROPERTY);
	}
	
	public static int getInt(Map<String, Object> args, String key) {
		Integer val = (Integer) args.get(key);
		// A missing key reads as 0.
		return val == null ? 0 : val;
	}
	
	protected abstract int startChain(HandlerState state) throws Exception;
	
	protected abstract void handleChunk(boolean isHead, HandlerState state, DataOutputStream toVm, int chunkSize) throws Exception;
	
	protected void handleResponseChunk(boolean isHead, HandlerState state, int chunkSize, DataInputStream in, int length) throws Exception {}
	
	protected void finishChain(HandlerState state, int totalLength) throws Exception {}

}
