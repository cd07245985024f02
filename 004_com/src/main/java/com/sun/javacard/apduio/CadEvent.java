package com.sun.javacard.apduio;

import java.util.EventObject;

/**
 * A power up or power down seen by a server-side protocol; the source is the
 * protocol (or its connection state).
 */
public class CadEvent extends EventObject {

	/**
	 * source is the object handed to listeners; EventObject throws IllegalArgumentException for
	 * null.
	 */
	public CadEvent(Object source) {
		super(source);
	}
}
