package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ServerT0Protocol {
	/**
	 * The message used by low level communication.
	 */
	TLP224Message tlp224Msg;	

	/**
	 * The device used for the low level communication.
	 */
	CadT0 cad;

	private T0ServerState state_;

	private Vector listeners = new Vector();

	public ServerT0Protocol(InputStream in, OutputStream out) {
		cad = new CadT0(in, out);
		tlp224Msg = new TLP224Message();
		state_ = T0ServerClosed.instance();
	}

	/**
	 * Only states should call this method!
	 */
	void changeState(T0ServerState newState) {
		state_ = newState;
		// Listeners are notified from a copy, so a callback can add or remove listeners without
		// disturbing this loop.
		Vector snapshot = (Vector) listeners.clone();
		for (int i = 0; i < snapshot.size(); i++) {
			// Only moving into the closed or open state notifies listeners. Other states change
			// silently.
			if (state_ instanceof T0ServerClosed) {
				((CadServerListener) snapshot.elementAt(i)).powerDown(new CadEvent(this));
			}
			else if (state_ instanceof T0ServerOpen) {
				((CadServerListener) snapshot.elementAt(i)).powerUp(new CadEvent(this));
			}
		}
	}

	public void addCadServerListener(CadServerListener listener) {
		listeners.addElement(listener);
	}

	public void removeCadServerListener(CadServerListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * The JCVM calls this when it wants to get a command from the client.
	 */
	public byte t0RcvCommand(byte[] buffer) {
		byte ret;
		try {
			// Each JCVM entry point passes the call to the current state object and returns 1 on
			// any I/O or TLP224 failure.
			ret = (byte)state_.t0RcvCommand(this, buffer);
		} catch (TLP224Exception tle) {
			ret = 1;
		} catch (IOException ioe) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * The JCVM calls this method when it has processed a command.
	 * Sends the status and receives the next command.
	 */
	public byte t0SndStatusRcvCommand(byte[] buffer, short status) {
		byte ret;
		try {
			ret = (byte)state_.t0SndStatusRcvCommand(this, buffer, status);
		} catch (TLP224Exception tle) {
			ret = 1;
		} catch (IOException ioe) {
			ret = 1;
		}
		return ret;			
	}

	/**
	 * Fetch data from the client.
	 */
	public byte t0RcvData(byte[] buffer, short offset, short count, byte type) {
		byte ret;
		try {
			ret = (byte)state_.t0RcvData(this, buffer, offset, count, type);
		} catch (TLP224Exception tle) {
			ret = 1;
		} catch (IOException ioe) {
			ret = 1;
		}
		return ret;			
	}

	/**
	 * Send data to the client.
	 */
	public byte t0SndData(byte[] buffer, short offset, short count, byte type) {
		byte ret;
		try {
			ret = (byte)state_.t0SndData(this, buffer, offset, count, type);
		} catch (TLP224Exception tle) {
			ret = 1;
		} catch (IOException ioe) {
			ret = 1;
		}
		return ret;			
	}

	/**
	 * Send data to the client.
	 */
	public byte t0SndData(byte[] buffer, short offset, short count) {
		byte ret;
		try {
			ret = (byte)state_.t0SndData(this, buffer, offset, count);
		} catch (TLP224Exception tle) {
			ret = 1;
		} catch (IOException ioe) {
			ret = 1;
		}
		return ret;			
	}

	/* SERVER CALLS //////////////////////////////////////////////// */

	public void sendATR(byte[] atr) throws IOException, TLP224Exception {
		state_.sendATR(this, atr);
	}
}
