/*
 * Serializable record of one field: its name, type, access flags and a contents value.
 */
package com.sun.javacard.debugproxy.classparser;

import java.io.Serializable;

public interface FieldDebugInfo extends Serializable {

	public String getName();
	public String getType();
	public int getAccessFlags();
	public int getContents();

}
