/*
 * Extends a method definition with what conversion produces for it: stack and local limits,
 * argument count, its code reached through the first instruction, local variables, exception
 * entries and the matching export file method.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.instructions.JcInstruction;

public class JcMethod extends MethodDefinition {
	private int max_stack;
	private int nargs;
	private int max_locals;
	private JcInstruction first_instr;
	private JcLocalVariable[] locals;
	private JcException[] exceptions; 
	private EfMethod efMethod;
	
	public JcMethod(MethodDefinition mdef) {
		super(mdef);
	}

	public int getMaxStack() {
		return this.max_stack;
	}

	public void setMaxStack(int max_stack) {
		this.max_stack = max_stack;
	}

	public int getNargs() {
		return this.nargs;
	}

	public void setNargs(int nargs) {
		this.nargs = nargs;
	}

	public int getMaxLocals() {
		return this.max_locals;
	}

	public void setMaxLocals(int max_locals) {
		this.max_locals = max_locals;
	}

	/**
	 * Returns only the head instruction that setCode stored; null until it is set.
	 */
	public JcInstruction getCode() {
		return this.first_instr;
	}

	public void setCode(JcInstruction code) {
		this.first_instr = code;
	}

	public JcLocalVariable[] getLocalVariables() {
		return this.locals;
	}

	public void setLocalVariables(JcLocalVariable[] locals) {
		this.locals = locals;
	}

	public JcException[] getExceptions() {
		return this.exceptions;
	}

	public void setExceptions(JcException[] exceptions) {
		this.exceptions = exceptions;
	}

	public void setEfMethod(EfMethod efMethod) {
		this.efMethod = efMethod;
	}
	
	public EfMethod getEfMethod() {
		return this.efMethod;
	}
	
	/**
	 * A method is part of the API only if its class is an API element for the package and the
	 * method is public or protected; private and package-private methods of an exported class are
	 * left out.
	 */
	public boolean isAPIElement(JcClass jc, JcPackage jp) {
		if (!jc.isAPIElement(jp)) {
			return false;
		}
		if (!this.isPublic() && !this.isProtected()) {
			return false;
		}
		return true;
	}

}
