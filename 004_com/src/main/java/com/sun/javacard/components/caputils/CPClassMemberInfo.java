/*
 * Holds a field, method or interface method reference of a class file constant pool. The three
 * kinds share one layout, so the tag is stored per instance. write emits the tag, then the class
 * index and the name-and-type index, two bytes each.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;

public class CPClassMemberInfo extends CPInfo {
	public static final int CONSTANT_Fieldref_tag 				= 	9;
	public static final int CONSTANT_Methodref_tag 				= 	10;
	public static final int CONSTANT_InterfaceMethodref_tag 	= 	11;
	int tag;
	byte[] classIndex;
	byte[] nameAndTypeIndex;

	public CPClassMemberInfo(int tag) {
		super();
		this.tag = tag;
	}

	public CPClassMemberInfo(int tag, short classIndex, short nameAndTypeIndex) {
		this.tag = tag;
		this.classIndex = Util.getShortBytes(classIndex);
		this.nameAndTypeIndex = Util.getShortBytes(nameAndTypeIndex);
	}

	public boolean equals(Object other) {
		if (!(other instanceof CPClassMemberInfo))
			return false;
		CPClassMemberInfo cpObj = (CPClassMemberInfo) other;
		// The tag is compared as well, so a field reference and a method reference with the same
		// indexes are different entries.
		return tag == cpObj.tag
				&& Util.compareByteArrays(nameAndTypeIndex,
						cpObj.nameAndTypeIndex)
				&& Util.compareByteArrays(classIndex, cpObj.classIndex);
	}

	void write(ByteArrayOutputStream out) {
		out.write(tag);
		out.write(classIndex, 0, 2);
		out.write(nameAndTypeIndex, 0, 2);
	}

	void print() {
		if (tag == CONSTANT_Fieldref_tag)
			System.out.println("\tCONSTANT_Field_info");
		else if (tag == CONSTANT_Methodref_tag)
			System.out.println("\tCONSTANT_Method_info");
		else if (tag == CONSTANT_InterfaceMethodref_tag)
			System.out.println("\tCONSTANT_InterfaceMethod_info");
		else
			System.out.println("\tUnknown tag");
		Util.printArray("\t\tClass Index: ", classIndex, 2);
		Util.printArray("\t\tName And Type Index: ", nameAndTypeIndex, 2);
	}
}
