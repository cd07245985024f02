/*
 * Holds the state for one server-side block exchange: sequence bits starting as on the client
 * side, reusable outgoing and incoming blocks, chaining progress fields, and three state constants
 * numbered 0 to 2.
 */
package com.sun.javacard.apduio;

public class ServerT1Data {

	boolean numSeq = false, numSeqTx = true, numSeqRcv = true;
	T1Block nextIBlock = null;
	int nextBlockDataOffset = 0;
	T1Block blockOutgoing;
	T1Block blockIncoming;
	boolean lastBlockFlag = false;
	boolean recvFirstBlock = true;

	static final int T1SERVER_STATE_CLOSED = 0;
	static final int T1SERVER_STATE_OPEN = 1;
	static final int T1SERVER_STATE_ACTIVE = 2;

	public ServerT1Data() {
		blockOutgoing = new T1Block();
		blockIncoming = new T1Block();
	}

	public void resetProtocol() {

	}
}
