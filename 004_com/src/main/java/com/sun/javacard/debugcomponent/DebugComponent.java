/*
 * Owns the string pool shared by every debug record of one package and serializes the whole
 * component. build registers the package name first, so it gets index 0 in the new pool. It then
 * creates a ClassDebugInfo for each non-annotation class, and each one appends its strings through
 * addString. dataSize predicts the length of the pool and class records that toByteArray writes
 * after the base component bytes.
 */
package com.sun.javacard.debugcomponent;

import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcasm.cap.Component;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class DebugComponent extends Component {

	private int package_index;
	
	private JcPackage jc_package;
	ClassDebugInfo[] classes;
	
	Vector<String> utf8_strings;
	
	
	public DebugComponent(JcPackage jc_package) {
		super(12, "debug");
		this.jc_package = jc_package;
		build();
	}
	
	private void build() {
		
		utf8_strings = new Vector<String>(20, 10);
		package_index = addString(jc_package.getPackageName());
		JcClass jc_classes[] = jc_package.getClasses();
		classes = new ClassDebugInfo[jc_classes.length]; 
		for (int i = 0; i < jc_classes.length; i++) {
			// Annotation classes leave a null slot, and the loops in toByteArray and dataSize skip
			// those slots.
			if (jc_classes[i].isAnnotation())
				classes[i] = null;
			else
				classes[i] = new ClassDebugInfo(jc_classes[i], this);
		}
	}
	
	@Override
	public byte[] toByteArray() {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(size());
        DataOutputStream dos = new DataOutputStream(bos); 
		try {
			byte[] bs = super.toByteArray();
			dos.write(bs, 0, bs.length);
			dos.writeShort(utf8_strings.size());
			// Strings are written in pool order, so each index handed out by addString equals the
			// string's position in the output.
			for (int i = 0; i < utf8_strings.size(); i++) {
				String str = utf8_strings.elementAt(i);
				byte[] utf8Bytes;
				utf8Bytes = str.getBytes("UTF8");
				dos.writeShort(utf8Bytes.length);
				dos.write(utf8Bytes, 0, utf8Bytes.length);
			}
			dos.writeShort(package_index);
			int class_count = 0;
			for (ClassDebugInfo clazz: classes) {
				if (clazz != null)
					class_count++;						
			}
			dos.writeShort(class_count);
			for (ClassDebugInfo clazz: classes) {
				if (clazz != null)
					clazz.toBinary(dos);						
			}
			dos.flush();
			} catch (IOException e) {	
				return null;
			}
		assert (size() == bos.size()) : "size() != bos.size()";			
        return bos.toByteArray();
    }
	
	public int addString(String name) {
		// A linear search keeps the pool free of duplicates, so equal strings share the first
		// index. For example, with pool [p, A], adding "A" returns 1 and adding "B" returns 2.
		for (int i = 0; i < utf8_strings.size(); i++) {
			if(utf8_strings.elementAt(i).equals(name)) {
				return i;
			}
		}
		utf8_strings.addElement(name);
		return utf8_strings.size() - 1;
	}
	
	@Override
	public int dataSize() {
        int componentToByteArraySize = 0;
		for (ClassDebugInfo clazz: classes) {
			if (clazz != null)
				componentToByteArraySize += clazz.getSize();						
		}
		for( int i = 0; i < utf8_strings.size(); i++) {
			String str = utf8_strings.elementAt(i);
			try {
				componentToByteArraySize += 2 + str.getBytes("UTF8").length;
			} catch (UnsupportedEncodingException e) {
				throw new ConverterInternalError(e.getMessage());
			}
		}
		// The extra 6 bytes are the string count, package index and class count, 2 bytes each.
		// Each string adds 2 length bytes plus its UTF-8 byte length.
		return componentToByteArraySize + 6;
	}

}
