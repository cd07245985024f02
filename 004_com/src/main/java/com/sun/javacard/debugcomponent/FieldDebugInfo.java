/*
 * Holds and serializes the debug record for one field, registering its name and descriptor in the
 * component's string pool at construction.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.jcfile.JcField;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class FieldDebugInfo extends FieldDefinition {

	private int name_index;
	private int descriptor_index;
	private int location;
	
	public FieldDebugInfo (JcField field, DebugComponent debug_component) {
		super(field);
		build(field, debug_component);
	}
	
	private void build (JcField field, DebugComponent debug_component) {
		// Both indices come from the shared pool, so a name or descriptor equal to an already
		// registered string reuses that string's index.
		name_index = debug_component.addString(field_name);
		descriptor_index = debug_component.addString(descriptor);
	}

	/**
	 * Three 2-byte values plus one 4-byte value, as toBinary writes in every branch.
	 */
	public int getSize() {
		return 10;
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
		buffer.append(prefix + "field_debug_info { ");
		buffer.append(prefix + "\tname_index " + name_index + "\t\t//" + field_name);
		buffer.append(prefix + "\tdescriptor_index " + descriptor_index + "\t\t//" + descriptor);
		buffer.append(prefix + "\taccess_flags " + Modifier.toString(access_flags));
		if (Modifier.isStatic(access_flags)) {
			if (Modifier.isFinal(access_flags) && DataType.isPrimitiveType(descriptor)) {
				buffer.append(prefix + "\tvalue " + value[0]);
			} else {
				buffer.append(prefix + "\tlocation " + location);
			}
		} else {
			buffer.append(prefix + "\ttoken " + token);
		}
		buffer.append(prefix + "}");
		return buffer.toString();
	}
	
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.writeShort(this.name_index);
		dos.writeShort(this.descriptor_index);
		dos.writeShort(this.access_flags);
		// The last 4 bytes depend on the field kind. A static final primitive stores its constant
		// value[0], other statics store location, and instance fields store their token; toString
		// makes the same choice.
		if (Modifier.isStatic(access_flags)) {
			if (Modifier.isFinal(access_flags) && DataType.isPrimitiveType(descriptor)) {
				dos.writeInt(this.value[0]);
			} else {
				dos.writeInt(this.location);
			}
		} else {
			dos.writeInt(this.token);
		}
		dos.flush();
	}

}
