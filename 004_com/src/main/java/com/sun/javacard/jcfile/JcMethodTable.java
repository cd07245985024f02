/*
 * Pairs a method array with a base value, both given at construction; neither has a setter.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;

public class JcMethodTable {
	private MethodDefinition[] methods;
	private int method_table_base = 0;
	
	public JcMethodTable(MethodDefinition[] methods, int method_table_base) {
		this.methods = methods;
		this.method_table_base = method_table_base;
	}
	
	public MethodDefinition[] getMethods() {
		return this.methods;
	}
	
	public int getMethodTableBase() {
		return this.method_table_base;
	}
	
	/**
	 * Linear search returning the first entry that matches name and descriptor, or null.
	 */
	public MethodDefinition getMethod(String name, String descriptor) {
		for (int i = 0; i < this.methods.length; i++) {
			if ((methods[i].getMethodName().equals(name)) &&
					(methods[i].getMethodDescriptor().equals(descriptor))) {
				return methods[i];
			}
		}
		return null;
	}
	
}
