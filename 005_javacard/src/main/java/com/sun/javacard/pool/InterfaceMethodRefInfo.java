/*
 * Same layout and resolution as MethodRefInfo, kept as a distinct type for pool lookups.
 */
package com.sun.javacard.pool;

public final class InterfaceMethodRefInfo extends MethodRefInfo {

    public InterfaceMethodRefInfo(ConstantPool pool) {
	super(pool);
    }
}
