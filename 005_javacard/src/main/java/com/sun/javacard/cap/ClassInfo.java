package com.sun.javacard.cap;

import com.sun.javacard.model.CardUtils;
import com.sun.javacard.model.NameAndType;

/**
 * Class-level view of a class used when laying out and sizing the package; imported classes carry
 * only referenced names, local ones carry reference tables and exports.
 */
public final class ClassInfo extends CardUtils {
	private boolean imported;
	private boolean shareable;
	private String[] superClassNames;
	private String[] referencedNames;
	private String[] interfaceNames;
	private FieldInfo[] fields;
	private int offset;
	private MethodInfo[] methods;
	private ReferenceTable classRefs;
	private ReferenceTable methodRefs;
	private ExportEntry[] exports;
	private ExportEntry[] extraExports;
	private com.sun.javacard.classfile.ClassInfo attributes;

	/**
	 * Returns the size of this class_info structure in bytes.
	 */
	public final int getInfoSize() {
		int size;

		if (imported) {
			// Imported classes take one byte plus two bytes per referenced name, and seven more
			// bytes when remote. With 3 names that gives 1 + 6 = 7 bytes.
			size = 1 + (referencedNames.length * 2);
			if (isRemoteClass())
				size += 7;
		} else {
			// Ten fixed bytes plus two bytes for each reference beyond the table's count. With 5
			// class refs and a count of 2 that gives 10 + 6 = 16 bytes.
			size = 10 + (2 * (classRefs.getRefs().length - classRefs.getCount()));
			size += (2 * (methodRefs.getRefs().length - methodRefs.getCount()));
			// Each export adds three bytes plus one byte per index, so an entry with 4 indices
			// adds 7 bytes.
			for (int i = 0; i< exports.length; i++)
				size += 3 + exports[i].getIndices().length;
			
			// For a local remote class, a further 20 bytes are added.
			if (isRemoteClass())
				size += 20;
		}
		return size;
	}
	
	/**
	 * Returns true if the class extends the Applet class.
	 */
	public final boolean isApplet() {
		// The match is on the exact slash-separated internal name. A null superClassNames array
		// throws here.
		for (int i = 0; i < superClassNames.length; i++)
			if (superClassNames[i].equals("javacard/framework/Applet"))
				return true;
		return false;
	}
	
	/**
	 * Sets the offset of this class within the containing Class component.
	 */
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * Returns the offset of this class within the containing Class component.
	 */
	public final int getOffset() {
		return offset;
	}
	
	/**
	 * Returns true if the class implements the MultiSelectable interface.
	 */
	public final boolean isMultiSelectable() {
		for (int i = 0; i < interfaceNames.length; i++)
			if (interfaceNames[i].equals("javacard/framework/MultiSelectable"))
				return true;
		return false;
	}

	/**
	 * Returns true if the class extends java.rmi.Remote (directly, or
	 * indirectly, i.e., through the superclass or any of the super interfaces).
	 */
	public final boolean isRemote() {
	   // Only direct entries in the stored super class and interface lists are checked. Those
	   // lists are expected to already hold the whole hierarchy.
	   String thisClassName = getName();
	   
	   /* java/rmi/Remote itself */
	   if (thisClassName.equals("java/rmi/Remote")) {
		   // This assigns the inherited remote state, but only for java/rmi/Remote itself; the
		   // other paths return true without setting it.
		   remote = true;
		   return true;
	   }

	  
	   for (int i = 0; i < superClassNames.length; i++)
		  if (superClassNames[i].equals("java/rmi/Remote"))
			 return true;
	  
	   for (int i = 0; i < interfaceNames.length; i++)
		  if (interfaceNames[i].equals("java/rmi/Remote"))
			 return true;
	   
	   return false;
	} /* isRemote() */

	/**
	 * Create a new instance of this class.
	 * @param info the class to copy.
	 */
	public ClassInfo(CardUtils info) {
		super(info);
		// Bit 0x20 is always cleared from the copied access flags.
		accessFlags &= ~0x20;
	}
		
	/**
	 * Returns true if this class's shareable attribute is set.
	 */
	public final boolean isShareable() {
		return shareable;
	}
		
	/**
	 * Sets the shareable attribute of this class.
	 */
	public final void setShareable(boolean shareable) {
		this.shareable = shareable;
	}
		
	/**
	 * Class is imported from an external package.
	 */
	@Override
	public final boolean isImported() {
		return imported;
	}

	

	/**
	 * Marks this class as being imported from an external package.
	 */
	public final void setImported(boolean imported) {
		// The argument sets or clears the flag.
		this.imported = imported;
	}
		
	/**
	 * Returns a list of super class names for the entire hierarchy.
	 */
	public final String[] getSuperClassNames() {
		return superClassNames;
	}
	
	/**
	 * Sets a list of super class names for the entire hierarchy.
	 */
	public final void setSuperClassNames(String[] superClassNames) {
		this.superClassNames = superClassNames;
	}
	
	/**
	 * Returns a list of referenced names for imported classes.
	 */
	public final String[] getReferencedNames() {
		return referencedNames;
	}

	/**
	 * Sets a list of referenced names of imported classes.
	 */
	public final void setReferencedNames(String[] referencedNames) {
		this.referencedNames = referencedNames;
	}
	
	/**
	 * Returns a list of super interfaces for the entire hierarchy.
	 */
	public final String[] getInterfaceNames() {
		return interfaceNames;
	}

	/**
	 * Sets a list of super interfaces for the entire hierarchy.
	 */
	public final void setInterfaceNames(String[] interfaceNames) {
		this.interfaceNames = interfaceNames;
	}
	
	/**
	 * Searches for a method given its name and descriptor.
	 */
	public final MethodInfo findMethod(String name, String descriptor) {
		// Returns the first match, or null. Throws if methods has not been set.
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name) &&
				methods[i].getDescriptor().equals(descriptor))
				return methods[i];
		return null;
	}

	/**
	 * Returns true if the class reference table contains an entry with the
	 * given name and descriptor.
	 */
	public final boolean containsClassRef(String name, String descriptor) {
		NameAndType[] refs;
		// A table whose refs array is null counts as empty. A null classRefs table itself still
		// throws.
		if ((refs = classRefs.getRefs()) == null)
			return false;
		for (int i = 0; i < refs.length; i++)
			if (refs[i].getName().equals(name) &&
				refs[i].getDescriptor().equals(descriptor))
				return true;
		return false;
	}
	
	/**
	 * Returns the methods of this class.
	 */
	public final MethodInfo[] getMethods() {
		return methods;
	}
	
	/**
	 * Sets methods for this class.
	 */
	public final void setMethods(MethodInfo[] methods) {
		this.methods = methods;
	}
	
	/**
	 * Returns the fields of this class.
	 */
	public final FieldInfo[] getFields() {
		return fields;
	}
		
	/**
	 * Sets fields for this class.
	 */
	public final void setFields(FieldInfo[] fields) {
		this.fields = fields;
	}
		
	/**
	 * Returns the class reference table.
	 *
	 * @see ReferenceTable
	 */
	public final ReferenceTable getClassRefs() {
		return classRefs;
	}

	/**
	 * Sets the class reference table.
	 *
	 * @see ReferenceTable
	 */
	public final void setClassRefs(ReferenceTable classRefs) {
		this.classRefs = classRefs;
	}
		
	/**
	 * Returns the method reference table.
	 *
	 * @see ReferenceTable
	 */
	public final ReferenceTable getMethodRefs() {
		return methodRefs;
	}
	
	/**
	 * Sets the method reference table.
	 *
	 * @see ReferenceTable
	 */
	public final void setMethodRefs(ReferenceTable methodRefs) {
		this.methodRefs = methodRefs;
	}
	
	/**
	 * Returns the exported names of this class.
	 */
	public final ExportEntry[] getExports() {
		return exports;
	}
		
	/**
	 * Sets the exported names of this class.
	 */
	public final void setExports(ExportEntry[] exports) {
		this.exports = exports;
	}
	

	public final ExportEntry[] getExtraExports() {
		return extraExports;
	}
		
	public final void setExtraExports(ExportEntry[] extraExports) {
		this.extraExports = extraExports;
	}

	/**
	 * Returns true if this class is compatible with the specified package.
	 *
	 * @param pkg the specified package.
	 */
	public final boolean isCompatibleWith(PackageInfo pkg) {
		// Public classes of an unmodified package always match. In a modified package they must
		// also be shareable and imported.
		if (pkg.isUnmodified() && isPublic())
			return true;
		
		if (pkg.isModified() && isPublic() && shareable && imported)
			return true;
		
		return false;
	}
	
	/**
	 * Sets class attributes.
	 */
	public final void setAttributes(com.sun.javacard.classfile.ClassInfo attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns class attributes.
	 */
	public final com.sun.javacard.classfile.ClassInfo getAttributes() {
		return attributes;
	}

	/**
	 * Searches for a field given its name and descriptor in the class info
	 * structure.
	 */
	public final FieldInfo findField(String name, String descriptor) {
		for (int i = 0; i < fields.length; i++)
			if (fields[i].getName().equals(name) &&
				fields[i].getDescriptor().equals(descriptor))
				return fields[i];
		return null;
	}
	
	/**
	 * Imported classes use the inherited state; other classes are checked
	 * with {@link #isRemote()}.
	 */
	@Override
	public final boolean isRemoteClass() {
		// Imported classes have no hierarchy lists to scan, so they rely on the inherited remote
		// state.
		if (imported)
			return super.isRemoteClass();
		else
			return isRemote();
	}

	/**
	 * Returns the total number of handlers in this class.
	 *
	 * @see MethodInfo#getHandlers()
	 */
	public final int getTotalHandlerCount() {
		int total = 0;

		// Every method must have a non-null handlers array, or this throws.
		for (int i = 0; i < methods.length; i++)
			total += methods[i].getHandlers().length;
		return total;
	}
	
	/**
	 * Assigns offsets to methods defined in this class and returns the
	 * total size of all methods added together.
	 * @param curMethodOffset A value to add to each method offset so that
	 * the offset of each method is unique relative to all other methods
	 * across all classes.
	 */
	public final int assignMethodOffsets(int curMethodOffset) {
		int methodSize = 0;
		
		// Imported classes get no offsets and contribute zero bytes.
		if (!imported)
			for (int j = 0; j < methods.length; j++) {
				// Each offset is the running start plus the bytes of the methods before it, so the
				// offsets follow array order.
				methods[j].setOffset(curMethodOffset + methodSize);

				// The encoded header is two bytes, or four when any of the three indices exceeds
				// 0xf. For an abstract method getEncodedSize returns 0, so the header size is
				// recomputed here.
				if (!methods[j].isAbstract()) {
					methodSize += methods[j].getEncodedSize();
				}
				else {
					int headerSize = 2;
					if (methods[j].getNameIndex() > 0xf)
						headerSize = 4;
					if (methods[j].getDescriptorIndex() > 0xf)
						headerSize = 4;
					if (methods[j].getTokenIndex() > 0xf)
						headerSize = 4;
					methodSize += headerSize;
				}
				// Code size is added for abstract methods too, and is zero when they have no code
				// chain.
				methodSize += methods[j].getCodeSize();
			}
		return methodSize;
	}

	/**
	 * Assigns offsets to the non-static, non-final, non-reference fields of
	 * this class that have an initial value and returns their total size.
	 * @param curFieldOffset the offset of the first assigned field.
	 */
	public final int assignObjectFieldOffsets(int curFieldOffset) {
		FieldInfo fieldInfo;
		
		int fieldSize = 0;
		for (int k = 0; k < fields.length; k++) {
			fieldInfo = fields[k];
			// This selects static, non-final, non-reference fields with an initial value. The cast
			// to short wraps once offsets pass 32767.
			if (fieldInfo.isStatic() && !fieldInfo.isFinal()
				&& !fieldInfo.isReference()) {
				if (fieldInfo.hasInitialValue()) {
					fieldInfo.offset = (short)(curFieldOffset + fieldSize);
					fieldSize += fieldInfo.getByteSize();
				}
			}
		}
		return fieldSize;
	}

	/**
	 * Same selection as assignObjectFieldOffsets, but only for fields without an initial value.
	 */
	public final int assignPrimitiveFieldOffsets(int curFieldOffset) {
		FieldInfo fieldInfo;
		
		int fieldSize = 0;
		for (int k = 0; k < fields.length; k++) {
			fieldInfo = fields[k];
			if (fieldInfo.isStatic() && !fieldInfo.isFinal()
				&& !fieldInfo.isReference()) {

				if (!fieldInfo.hasInitialValue()) {
					fieldInfo.offset = (short)(curFieldOffset + fieldSize);
					fieldSize += fieldInfo.getByteSize();
				}
			}
		}
		return fieldSize;
	}

	/**
	 * Static, non-final reference fields with an initial value take two bytes each.
	 */
	public final int assignStaticObjectFieldOffsets(int curFieldOffset) {
		FieldInfo fieldInfo;
		
		int fieldSize = 0;
		for (int k = 0; k < fields.length; k++) {
			fieldInfo = fields[k];
			if (fieldInfo.isStatic() && !fieldInfo.isFinal()
				&& fieldInfo.isReference()) {
				if (fieldInfo.hasInitialValue()) {
					fieldInfo.offset = (short)(curFieldOffset + fieldSize);
					fieldSize += 2;
				}
			}
		}
		return fieldSize;
	}

	/**
	 * Static, non-final reference fields without an initial value, also two bytes each, despite
	 * the primitive name.
	 */
	public final int assignStaticPrimitiveFieldOffsets(int curFieldOffset) {
		FieldInfo fieldInfo;
		
		int fieldSize = 0;
		for (int k = 0; k < fields.length; k++) {
			fieldInfo = fields[k];
			if (fieldInfo.isStatic() && !fieldInfo.isFinal()
				&& fieldInfo.isReference()) {
				if (!fieldInfo.hasInitialValue()) {
					fieldInfo.offset = (short)(curFieldOffset + fieldSize);
					fieldSize += 2;
				}
			}
		}
		return fieldSize;
	}
} /* class ClassInfo */
