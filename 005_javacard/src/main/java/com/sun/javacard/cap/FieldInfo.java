package com.sun.javacard.cap;

import com.sun.javacard.model.FieldBase;

/**
 * This class represents the field_info structure in the JCVM converter.
 */
public final class FieldInfo extends FieldBase {
	private com.sun.javacard.classfile.FieldInfo constantValue;
	/**
	 * Package-private so that ClassInfo can write the layout offset directly.
	 */
	short offset;
	
	/**
         * Create a new instance of this class as a copy of the given field.
         */
	public FieldInfo(FieldBase fieldInfo) {
		super(fieldInfo);
	}

	/**
	 * Sets the ConstantValue attribute for this field.
	 */
	public final void setConstantValue(com.sun.javacard.classfile.FieldInfo constantValue) {
		this.constantValue = constantValue;
	}

	/**
	 * Returns the ConstantValue attribute for this field.
	 */
	public final com.sun.javacard.classfile.FieldInfo getConstantValue() {
		return constantValue;
	}

	/**
	 * Returns the assigned offset of the field.
	 */
	public final short getOffset() {
		return offset;
	}

	/**
	 * Returns the size of the field in bytes depending on its descriptor.
	 * A byte or boolean field uses 1 byte, an int field uses 4 bytes,
	 * any other field uses 2 bytes.
	 */
	public final short getByteSize() {
		String desc = getDescriptor();
		// Uses single-character descriptors. Anything other than B, Z or I, including references
		// and arrays, is two bytes.
		if (desc.equals("B") || desc.equals("Z"))
			return 1;
		else if (desc.equals("I"))
			return 4;
		else
			return 2;
	}

	/**
	 * Returns true if this field is accessible from the specified class.
	 * A field is accessible iff the class is compatible with the package
	 * and the field is public or protected.
	 * @param classInfo the specified class.
	 * @param pkg the specified package.
	 */
	public final boolean isAccessibleFrom(ClassInfo classInfo, PackageInfo pkg) {
		// The class must be compatible with the package before the field's own access flags are
		// checked.
		if (!classInfo.isCompatibleWith(pkg))
			return false;
		if (!isPublic() && !isProtected())
			return false;
		return true;
	}

	/**
	 * Returns true if the field has an initial value.
	 */
	public final boolean hasInitialValue() {
		// No constant value index and either no initial bytes or only zero bytes counts as no
		// initial value. Every byte is examined.
		if (getConstantValueIndex() != 0)
			return true;
		if (getInitialValue() == null)
			return false;
		for (int i = 0; i < getInitialValue().length; i++)
			if (getInitialValue()[i] != 0)
				return true;
		return false;
	}
} /* class FieldInfo */
