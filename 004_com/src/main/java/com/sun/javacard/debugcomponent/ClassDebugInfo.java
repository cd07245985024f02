/*
 * Builds and serializes the debug record for one class. The constructor registers each name with
 * the shared DebugComponent string pool to get its index. It then creates one FieldDebugInfo per
 * field and one MethodDebugInfo per method, and these register their own strings in the same pool.
 * getSize must agree byte for byte with toBinary, because the component's size is summed from it
 * before the bytes are written. toString renders the same record as indented text, with children
 * one tab deeper.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class ClassDebugInfo extends ClassDefinition {

	/* Shareable access flag */
	private static final int ACC_SHAREABLE = 0x800;
	
	/* Remote */
	private static final int ACC_REMOTE	= 0x20;
	
	private int name_index;
	private int location;
	private int superclass_name_index;
	private int[] interface_names_index;
	private int source_file_name_index;
	
	FieldDebugInfo[] fields;
	MethodDebugInfo[] methods;
	
	public ClassDebugInfo (JcClass jc_class, DebugComponent debug_component) {
		super(jc_class);
		build(jc_class, debug_component);
	}
	
	private void build(JcClass jc_class, DebugComponent debug_component) {
		// Pool indices are handed out in call order, so these names take the next free slots
		// unless an equal string is already pooled.
		name_index = debug_component.addString(class_name);
		// A class without a superclass gets the literal string "null" registered in place of a
		// name.
		if (super_class_name == null)
			superclass_name_index = debug_component.addString("null");
		else
			superclass_name_index = debug_component.addString(super_class_name);
		// A missing source file name aborts construction with a RuntimeException, after the class
		// and superclass names are already in the pool.
		if (source_file_name == null)
			throw new RuntimeException();
		if (jc_class.isShareableType())
			access_flags =  access_flags | ACC_SHAREABLE;
		if (jc_class.isRemote())
			access_flags =  access_flags | ACC_REMOTE;
		source_file_name_index = debug_component.addString(source_file_name);
		String interface_names[] = jc_class.getSuperInterfaces();
		interface_names_index = new int[interface_names.length];
		for (int i = 0; i < interface_names.length; i++) {
			interface_names_index[i] = debug_component.addString(interface_names[i]);
		} 
		JcField jc_fields[] = jc_class.getFields();
		fields = new FieldDebugInfo[jc_fields.length]; 
		for (int i = 0; i < jc_fields.length; i++) {
			fields[i] = new FieldDebugInfo(jc_fields[i], debug_component);
		}
		JcMethod jc_methods[] = jc_class.getMethods();
		methods = new MethodDebugInfo[jc_methods.length]; 
		for (int i = 0; i < jc_methods.length; i++) {
			methods[i] = new MethodDebugInfo(jc_methods[i], debug_component);
		}
	}

	public int getSize() {
		int size = 0;
		for (FieldDebugInfo field: fields) {
			size += field.getSize();
		}
		for (MethodDebugInfo method: methods) {
			size += method.getSize();
		}
		// The 15 fixed bytes mirror toBinary: five 2-byte values, a 1-byte interface count and two
		// 2-byte counts, plus 2 bytes per interface index. For example, 2 interfaces, one 10-byte
		// field and no methods give 10 + 15 + 4 = 29.
		return  size + 15 + interface_names_index.length * 2;
	}
	
	public String toString(int tabs) {
		StringBuffer prefixBuffer = new StringBuffer();
		StringBuffer buffer = new StringBuffer();
		prefixBuffer.append("\n");
		int i = 0;
		while (i++ < tabs) {
			prefixBuffer.append("\t");
		}
		String prefix = prefixBuffer.toString();
		buffer.append(prefix + "class_debug_info { ");
		buffer.append(prefix + "\tname_index " + name_index + "\t\t//" + class_name);
		if ((access_flags & (ACC_SHAREABLE)) != 0) {
			buffer.append(prefix + "\taccess_flags " + Modifier.toString(access_flags & ~(ACC_SHAREABLE)));
			buffer.append(" shareable");
		} else {
			buffer.append(prefix + "\taccess_flags " + Modifier.toString(access_flags));
		}
		buffer.append(prefix + "\tlocation " + location);
		buffer.append(prefix + "\tsuperclass_name_index " + superclass_name_index + "\t\t//" + super_class_name);
		buffer.append(prefix + "\tsource_file_name_index " + source_file_name_index + "\t\t//" + source_file_name);
		buffer.append(prefix + "\tinterface_count " + interface_names_index.length);
		buffer.append(prefix + "\tfield_count " + fields.length);
		buffer.append(prefix + "\tmethod_count " + methods.length);

		if (interface_names_index.length != 0) {
			buffer.append(prefix + "\tinterface_names_index ");
			for (int j: interface_names_index) {
				buffer.append(j + " ");			
			}
			buffer.append("\n");
		}
		for (FieldDebugInfo field: fields) {
			buffer.append(field.toString(tabs + 1));
		}
		for (MethodDebugInfo method: methods) {
			buffer.append(method.toString(tabs + 1));
		}
		buffer.append(prefix + "}");
		return buffer.toString();
	}
	
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeShort(this.name_index);
		dos.writeShort(this.access_flags);
		dos.writeShort(this.location);
		dos.writeShort(this.superclass_name_index);
		dos.writeShort(this.source_file_name_index);
		// The interface count takes a single byte, matching the 1 counted in getSize.
		dos.writeByte(this.interface_names_index.length);
		dos.writeShort(this.fields.length);
		dos.writeShort(this.methods.length);
		// The layout is header, interface indices, fields, then methods, and getSize assumes the
		// same byte counts.
		for (int i: this.interface_names_index) {
			dos.writeShort(i);		
		}
		for (FieldDebugInfo field: this.fields) {
			field.toBinary(dos);
		}
		for (MethodDebugInfo method: this.methods) {
			method.toBinary(dos);
		}
		dos.flush();
	}

}
