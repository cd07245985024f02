package com.sun.javacard.cap;

import com.sun.javacard.cap.meta.Metadata;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.loader.PackageDefinition;
import com.sun.javacard.model.ClassBytes;

/**
 * This class represents a package_info structure that spans all the
 * components defined for a specific package.
 */
public final class PackageInfo extends ClassBytes {
	private boolean modified;
	private boolean exported;
	private Metadata metadata;
	private ClassInfo[] classes;
	private NamedBytes[] namedBytes;
	private ConstantPool constantPool;
	private ExportFile fileHeader;
	
	/**
	 * Initialize this instance to represent a specific package.
	 */
	public PackageInfo(PackageDefinition name) {
		super(name);
	}

	/**
	 * Marks the package as modified.
	 */
	public final void markModified(boolean modified) {
		// The argument is ignored, so once marked, the package stays modified.
		this.modified = true;
	}
	
	/**
	 * Returns true if this package is exported.
	 */
	public final boolean isExported() {
		return exported;
	}

	/**
	 * Sets the state to exported or not.
	 */
	public final void setExported(boolean exported) {
		this.exported = exported;
	}

	/**
	 * Returns the metadata associated with this package.
	 */
	public final Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Sets the specified metadata to be associated with this package.
	 */
	public final void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Returns the attached class_info structures associated with the this package.
	 */
	public final ClassInfo[] getClasses() {
		return classes;
	}
	
	/**
	 * Sets the classes for this package.
	 */
	public final void setClasses(ClassInfo[] classes) {
		this.classes = classes;
	}
	
	/**
	 * Finds the ClassInfo with the specified name.
	 */
	public final ClassInfo findClass(String name) {
		for (int i = 0; i < classes.length; i++)
			if (classes[i].getName().equals(name))
				return classes[i];
		return null;
	}
	
	/**
	 * Searches for a field given its name, class and descriptor in the
	 * package.
	 */
	public final FieldInfo findField(String className, String name, String descriptor) {
		ClassInfo classInfo = findClass(className);
		if (classInfo == null)
			return null;
		// Despite its name, this array holds fields. A class with null fields throws.
		FieldInfo[] methods = classInfo.getFields();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name) &&
				methods[i].getDescriptor().equals(descriptor))
				return methods[i];
		return null;
	}

	/**
	 * Returns the named byte arrays of this package.
	 */
	public final NamedBytes[] getNamedBytes() {
		return namedBytes;
	}

	/**
	 * Sets the named bytes for this package
	 */
	public final void setNamedBytes(NamedBytes[] namedBytes) {
		this.namedBytes = namedBytes;
	}
	
	/**
	 * Returns the constant pool for this package.
	 */
	public final ConstantPool getConstantPool() {
		return constantPool;
	}

	/**
	 * Sets the local constant pool for this package.
	 */
	public final void setConstantPool(ConstantPool constantPool) {
		this.constantPool = constantPool;
	}
	
	/**
	 * Returns true if the package has not been marked as modified.
	 */
	public final boolean isUnmodified() {
		if (!modified)
			return true;
		return false;
	}

	/**
	 * Returns true if the package has been marked as modified.
	 */
	public final boolean isModified() {
		return modified;
	}
	
	/**
	 * Sets the export file.
	 */	
	public final void setFileHeader(ExportFile fileHeader) {
		this.fileHeader = fileHeader;
	}
	
	/**
	 * Returns the export file.
	 */
	public final ExportFile getFileHeader() {
		return fileHeader;
	}
	
	/**
	 * Assigns offsets to the methods of all non-imported classes in the
	 * package. Methods start after the exception handler table, which takes
	 * 8 bytes per handler plus 1 byte.
	 */
	public final void layoutMethods() {
		int methodOffset;
		PackageInfo pkg = this;
		int totalExceptionHandlers = 0;

		for (int i = 0; i < pkg.classes.length; i++)
			totalExceptionHandlers += pkg.classes[i].getTotalHandlerCount();
		// The area starts with 1 byte plus 8 bytes per handler. Imported classes' handlers are
		// counted too. With 3 handlers, methods start at 25.
		methodOffset = 1 + totalExceptionHandlers * 8;
		for (int i = 0; i < classes.length; i++)
			if (!classes[i].isImported())
				methodOffset += classes[i].assignMethodOffsets(methodOffset);
	}

	/**
	 * Assigns all offsets for the fields defined in the package.
	 */
	public final void layoutFields() {
		// One running offset is shared by four passes. Reordering the passes moves every field
		// category.
		int staticOffset = 0;

		for (int i = 0; i < classes.length; i++)
			staticOffset += classes[i].assignStaticObjectFieldOffsets(staticOffset);

		for (int i = 0; i < classes.length; i++)
			staticOffset += classes[i].assignStaticPrimitiveFieldOffsets(staticOffset);

		for (int i = 0; i < classes.length; i++)
			staticOffset += classes[i].assignPrimitiveFieldOffsets(staticOffset);
		
		for (int i = 0; i < classes.length; i++)
			staticOffset += classes[i].assignObjectFieldOffsets(staticOffset);
	}

	public final void layoutClasses() {
		boolean hasRemote = false;
		int infoOffset;

		for (int i = 0; i < classes.length; i++)
			if (classes[i].isRemoteClass()) {
				hasRemote = true;
				break;
			}
		// A two-byte lead is reserved when any class is remote. Each class then starts where the
		// previous info structure ended.
		infoOffset = hasRemote ? 2 : 0;
		for (int i = 0; i < classes.length; i++) {
			classes[i].setOffset(infoOffset);
			infoOffset += classes[i].getInfoSize();
		}
	}
} /* class PackageInfo */
