package com.sun.javacard.cap;

import com.sun.javacard.cap.attributes.Attribute;
import com.sun.javacard.model.NameAndType;

/**
 * Method view with the indices that decide header width, plus a layout offset and a linked chain
 * of code attributes.
 */
public final class MethodInfo extends NameAndType {
	private	int nameIndex;
	private int descriptorIndex;
	private int tokenIndex;
	private int offset;
	private Attribute code;
	private MemberInfo[] parameters;
	private ExceptionHandler[] handlers;
	private com.sun.javacard.classfile.MethodInfo debugInfo;
	
	/**
	 * Create a new instance of this class as a copy of the given method.
	 * @param methodNat the method to copy.
	 */
	public MethodInfo(NameAndType methodNat) {
		super(methodNat);
	}
	
	/**
	 * Returns the name_index of the method_name in the method_info structure.
	 */
	public final int getNameIndex() {
		return this.nameIndex;
	}
	
	/**
	 * Sets the name_index of the method_name in the method_info structure.
	 */
	public final void setNameIndex(int nameIndex) {
		this.nameIndex = nameIndex;
	}
	
	/**
	 * Returns the descriptor_index of the method's descriptor.
	 */
	public final int getDescriptorIndex() {
		return this.descriptorIndex;
	}
	
	/**
	 * Sets the descriptor_index of the method's descriptor.
	 */
	public final void setDescriptorIndex(int descriptorIndex) {
		this.descriptorIndex = descriptorIndex;
	}
	
	/**
	 * Returns the token_index of the method.
	 */
	public final int getTokenIndex() {
		return this.tokenIndex;
	}
	
	/**
	 * Sets the token_index of the method.
	 */
	public final void setTokenIndex(int tokenIndex) {
		this.tokenIndex = tokenIndex;
	}
		
	/**
	 * Returns the first code attribute of the method.
	 */
	public final Attribute getCode() {
		return code;
	}
	
	/**
	 * Sets the first code attribute of the method.
	 */
	public final void setCode(Attribute code) {
		this.code = code;
	}

	/**
	 * Returns a array of arguments defined in this method.
	 */
	public final MemberInfo[] getParameters() {
		return parameters;
	}
	
	/**
	 * Sets a array of arguments defined in this method.
	 */
	public final void setParameters(MemberInfo[] parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Returns an array of all exception handlers
	 * defined in this method.
	 */
	public final ExceptionHandler[] getHandlers() {
		return handlers;
	}

	/**
	 * Sets all the exception handlers defined in this method.
	 */
	public final void setHandlers(ExceptionHandler[] handlers) {
		this.handlers = handlers;
	}
	
	/**
	 * Returns this method's method_info structure
	 * defined in the ClassFile package.
	 */
	public final com.sun.javacard.classfile.MethodInfo getDebugInfo() {
		return debugInfo;
	}
	
	/**
	 * Sets this method's method_info structure
	 * defined in the ClassFile package.
	 */
	public final void setDebugInfo(com.sun.javacard.classfile.MethodInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	/**
	 * This method is used with {@link #getOffset() getOffset()} to
	 * set the offset for this method.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * Returns the offset of the method in the method area.
	 * {@link #setOffset(int) setOffset(int)} must be called prior to
	 * calling this method.
	 */
	public final int getOffset() {
		return offset;
	}

	/**
	 * Returns the total size of the method's chain of code attributes in bytes.
	 */
	public final int getCodeSize() {
		int size = 0;
		Attribute attr = code;
		// Walks the whole next-chain; a null code attribute gives size 0.
		while (attr != null) {
			size += attr.getSize();
			attr = attr.getNext();
		}
		return size;
	}

	/**
	 * Returns the size of the encoded method header and excludes the
	 * code size.
	 */ 
	public final int getEncodedSize() {
		int size = 2;

		// Any index above 0xf no longer fits the short form, so the header grows from 2 to 4
		// bytes. Abstract methods report 0 here regardless.
		if (nameIndex > 0xf)
			size = 4;
		if (descriptorIndex > 0xf)
			size = 4;
		if (tokenIndex > 0xf)
			size = 4;
		if (isAbstract())
			size = 0;

		return size;
	}
} /* class MethodInfo */
