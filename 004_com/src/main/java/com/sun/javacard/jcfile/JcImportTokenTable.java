/*
 * Collects tokens for imported packages, classes, methods and fields in one insertion-ordered
 * list, each entry tagged with a type constant below. Adding a method or field first adds its
 * class, and adding a class first adds its package, so parent entries precede their children. Each
 * add first looks up an existing entry by its key and returns it unchanged. Tokens nest: a class
 * token holds its package token in the byte above the class byte, and member tokens hold the whole
 * class token above the member byte.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.util.Names;

import java.util.Vector;

public class JcImportTokenTable {
	/**
	 * Type codes stored in each entry; the entry's getTokenString switches on them to pick its
	 * output format.
	 */
	public final static byte PACKAGE	= 0;
	public final static byte CLASS		= 1;
	public final static byte METHOD		= 2;
	public final static byte FIELD		= 3;
	
	Vector<JcImportTokenTableEntry> token_table;
	PackageDefinition[] import_packages;
	
	public JcImportTokenTable() {
		this.token_table = new Vector<JcImportTokenTableEntry>(20);
	}
	
	/**
	 * Package tokens are handed out in order: a new package gets the token of the last package
	 * entry seen plus one, so the first is 0 and the next 1. A name already present returns its
	 * existing entry and token.
	 */
	public JcImportTokenTableEntry addPackageEntry(String p) {
		int last_token = -1;
		for (int i = 0; i < this.token_table.size(); i++) {
			JcImportTokenTableEntry ed = this.token_table.elementAt(i);
			if (ed.getType() == PACKAGE) {
				last_token = ed.getToken();
				if (ed.getName().equals(p)) {
					return ed;
				}
			}
		}
		JcImportTokenTableEntry entry = new JcImportTokenTableEntry(PACKAGE, p, last_token + 1);
		this.token_table.addElement(entry);

		return entry;
	}

	public JcImportTokenTableEntry addClassEntry(String className, int classToken) {
		JcImportTokenTableEntry ed = this.getClassEntry(className);
		if (ed != null) {
			return ed;
		}
		String packageName = Names.getPackageName(className);
		JcImportTokenTableEntry pentry = addPackageEntry(packageName);
		// E.g. package token 2 and class token 5 give (2 << 8) | 5 = 0x205. Only the low byte of
		// classToken is kept, and an existing class entry keeps its earlier token whatever is
		// passed.
		int token = (pentry.getToken() << 8) | (classToken & 0xFF);
		JcImportTokenTableEntry entry = new JcImportTokenTableEntry(CLASS, className, token);
		this.token_table.addElement(entry);
		return entry;
	}

	public JcImportTokenTableEntry addMethodEntry(String className, int classToken, String methodName, String methodDescriptor, int methodToken) {
		JcImportTokenTableEntry mentry = getMethodEntry(className, methodName, methodDescriptor);
		if (mentry != null) {
			return mentry;
		}
		JcImportTokenTableEntry centry = addClassEntry(className, classToken);
		// Shifting the full class token gives three bytes, e.g. class 0x205 and method 3 make
		// 0x20503, printed as 2.5.3.
		int token = (centry.getToken() << 8) | (methodToken & 0xFF);
		JcImportTokenTableEntry entry = new JcImportTokenTableEntry(METHOD, className + "/" + methodName + methodDescriptor, token);
		this.token_table.addElement(entry);
		return entry;
	}

	public JcImportTokenTableEntry addFieldEntry(String className, int classToken, String fieldName, int fieldToken) {
		JcImportTokenTableEntry fentry = getFieldEntry(className, fieldName);
		if (fentry != null) {
			return fentry;
		}
		JcImportTokenTableEntry centry = addClassEntry(className, classToken);
		int token = (centry.getToken() << 8) | (fieldToken & 0xFF);
		// The key is class plus field name with no descriptor, so getFieldEntry finds a field by
		// name alone.
		JcImportTokenTableEntry entry = new JcImportTokenTableEntry(FIELD, className + "/" + fieldName, token);
		this.token_table.addElement(entry);
		return entry;
	}

	public JcImportTokenTableEntry getPackageEntry(String name) {
		for (int i = 0; i < this.token_table.size(); i++) {
			JcImportTokenTableEntry ed = this.token_table.elementAt(i);
			if (ed.getType() == PACKAGE) {
				if (ed.getName().equals(name)) {
					return ed;
				}
			}
		}
		return null;
	}

	public JcImportTokenTableEntry getClassEntry(String className) {
		for (int i = 0; i < this.token_table.size(); i++) {
			JcImportTokenTableEntry ed = this.token_table.elementAt(i);
			if (ed.getType() == CLASS) {
				if (ed.getName().equals(className)) {
					return ed;
				}
			}
		}
		return null;
	}

	public JcImportTokenTableEntry getMethodEntry(String className, String methodName, String methodDescriptor) {
		for (int i = 0; i < this.token_table.size(); i++) {
			JcImportTokenTableEntry ed = this.token_table.elementAt(i);
			if (ed.getType() == METHOD) {
				if (ed.getName().equals(className + "/" + methodName + methodDescriptor)) {
					return ed;
				}
			}
		}
		return null;
	}

	public JcImportTokenTableEntry getFieldEntry(String className, String fieldName) {
		for (int i = 0; i < this.token_table.size(); i++) {
			JcImportTokenTableEntry ed = this.token_table.elementAt(i);
			if (ed.getType() == FIELD) {
				if (ed.getName().equals(className + "/" + fieldName)) {
					return ed;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new array in insertion order; changing it leaves the table unchanged.
	 */
	public JcImportTokenTableEntry[] getEntries() { 
		JcImportTokenTableEntry[] result = new JcImportTokenTableEntry[this.token_table.size()];
		this.token_table.copyInto(result);
		return result;
	}
	
	public PackageDefinition[] getImportPackageInfos() {
		return this.import_packages;
	}

	public void setImportPackageInfos(PackageDefinition[] import_packages) {
		this.import_packages = import_packages;
	}

	
}
