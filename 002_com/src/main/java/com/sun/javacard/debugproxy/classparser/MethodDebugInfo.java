/*
 * Serializable description of one method: its IDs, signature, locals, breakable lines and code
 * placement, linked back to its owning class.
 */
package com.sun.javacard.debugproxy.classparser;

import java.io.Serializable;
import java.util.List;

public interface MethodDebugInfo extends Serializable {
	
	public int getID();

	public List<LocalVariable> getLocalVariables();

	public String getName();

	public String getSignatureRaw();

	public int getAccessFlags();

	public long getCodeAttributeLength();

	public int[][] getBreakableLineNumbers();

	public int getArgCount();

	/**
	 * VMClassPool treats getCodeOffset through getCodeOffset plus getCodeAttributeLength as the
	 * method's code range when mapping interpreter offsets.
	 */
	public int getCodeOffset();

	public int getMethodOffset();

	public ClassDebugInfo getParent();
	
}
