/*
 * Serializable description of one loaded class or array type: its IDs, JDWP type tag, signature,
 * package placement and per-index access to its methods and fields.
 */
package com.sun.javacard.debugproxy.classparser;

import java.io.Serializable;
import java.util.List;

public interface ClassDebugInfo extends Serializable {

	int getClassID();

	byte getJDWPTypeTag();

	String getClassName();

	String getClassSignature();

	int getRawAccessFlags();

	String getSourceFileName();

	int getClassStatus();

	String getSuperClass();

	void setPackageID(short i);

	short getPackageID();

	int getLocation();

	List<FieldDebugInfo> getAllFieldInfo();

	List<MethodDebugInfo> getAllMethodInfo();

	List<String> getAllInterfaces();

	/**
	 * VMClassPool passes the full method ID here; the class ID is that ID without its low eight
	 * bits.
	 */
	MethodDebugInfo getMethodInfoByIndex(int methodIndex);

	FieldDebugInfo getFieldInfoByIndex(long fieldIndex);

}
