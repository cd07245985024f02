package com.sun.javacard.apduio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The T=0 client under its older name; the code is in {@link CadT0Client}.
 */
public class CadClient extends CadT0Client {

	/**
	 * Creates a device using the specified streams.
	 */
	public CadClient(InputStream in, OutputStream out) {
		super(in, out);
	}
}
