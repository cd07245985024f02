/*
 * Assembles the debug component for one package. The constructor builds one record per class and,
 * through addString, a pool of distinct strings that every record refers to by index. toBytes
 * writes the header, the pool, the package name index and the records, and getDataSize predicts
 * that same length part by part. Because every string is added during construction, the pool is
 * complete before it is written ahead of the records that index it.
 */
package com.sun.javacard.debug;

import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.converter.ConverterFatalError;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class DebugComponent extends com.sun.javacard.jcasm.cap.Component {
    private int packageNameIndex;
    private PackageInfo source;
    private ClassInfo[] classes;
    private Vector strings;

    public DebugComponent(final PackageInfo source) {
	super(0x0c, "debug");

	source.layoutMethods();
	source.layoutClasses();
	source.layoutFields();

	this.source = source;
        strings = new Vector(20, 10);
	// The pool is still empty at this point, so the package name always gets index 0.
	packageNameIndex = addString(source.getPackageName());

	com.sun.javacard.cap.ClassInfo[] fromClasses = source.getClasses();
	classes = new ClassInfo[fromClasses.length];

	for (int i = 0; i < fromClasses.length; i++) {
	    if (fromClasses[i].isInterface()) {
                // Interfaces keep a null slot so positions still match getClasses(). toBytes and
                // getDataSize skip null slots, and the written class count includes only non-null
                // ones.
                classes[i] = null;
	    } else {
                classes[i] = new ClassInfo(fromClasses[i], this);
	    }
	}
    }

    @Override
    public final byte[] toBytes() {
	ByteArrayOutputStream bos = new ByteArrayOutputStream(getTotalSize());
	DataOutputStream output = new DataOutputStream(bos);
	try {
            byte[] componentHeader = super.toBytes();
	    output.write(componentHeader, 0, componentHeader.length);
	    output.writeShort(strings.size());
            for (int i = 0; i < strings.size(); i++) {
		String string = (String)strings.elementAt(i);
		byte[] stringValue = string.getBytes("UTF8");
                output.writeShort(stringValue.length);
                output.write(stringValue, 0, stringValue.length);
            }
	    output.writeShort(packageNameIndex);
	    int classCount = 0;
            for (int i = 0; i < classes.length; i++) {
		if (classes[i] != null) {
		    classCount++;
                }
            }
	    output.writeShort(classCount);
            for (int i = 0; i < classes.length; i++) {
		if (classes[i] != null) {
                    classes[i].write(output);
                }
            }
	    output.flush();
	} catch (IOException ex) {
            return null;
        }
	// This fails whenever getDataSize disagrees with the bytes actually written, for example if a
	// record's size method and its write method no longer match.
	CardUtils.requireCondition2(getTotalSize() == bos.size(), "size() != bos.size()");
	return bos.toByteArray();
    }

    /**
     * Uses a linear search, so a repeated string returns its first index instead of growing the
     * pool. For example, adding "a", "b", "a" to an empty pool returns 0, 1, 0.
     */
    public final int addString(final String string) {
	// return index
	for (int i = 0; i < strings.size(); i++) {
	    String element = (String)strings.elementAt(i);
            if (element.equals(string)) {
                return i;
            }
	}
	strings.addElement(string);
	return strings.size() - 1;
    }

    @Override
    public final int getDataSize() {
	int classSize = 0;
	for (int i = 0; i < classes.length; i++) {
	    if (classes[i] != null) {
		classSize += classes[i].stackTraceText();
            }
        }
        for (int i = 0; i < strings.size(); i++) {
	    String string = (String) strings.elementAt(i);
            try {
                classSize += 2 + string.getBytes("UTF8").length;
            } catch (UnsupportedEncodingException ex) {
                throw new ConverterFatalError(ex.getMessage());
            }
        }
        // The three 2s are the shorts toBytes writes for the string count, the package name index
        // and the class count.
        return 2 + 2 + classSize + 2;
    }
 }
