package com.sun.javacard.apduio;

import java.util.EventListener;

/**
 * Told by a server-side protocol when the client powers the card up or down.
 */
public interface CadServerListener extends EventListener {

	/**
	 * Called by the server-side protocol when the client powers the card up.
	 */
	void powerUp(CadEvent event);

	void powerDown(CadEvent event);
}
