/*
 * One import token table entry: a type code, a name key and a packed token, with getTokenString
 * rendering the token as dotted bytes.
 */
package com.sun.javacard.jcfile;

public class JcImportTokenTableEntry {
	private int type;
	private int token;
	private String name;

	public JcImportTokenTableEntry(int type, String name, int token) {
		this.type = type;
		this.name = name;
		this.token = token;
	}
	
	public int getType() {
		return this.type;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getToken() {
		return this.token;
	}

	/**
	 * Package tokens print as one number, class tokens as two bytes and method and field tokens as
	 * three, e.g. 0x20503 gives 2.5.3; an unknown type yields null.
	 */
	public String getTokenString() {
		switch (this.type) {
		case JcImportTokenTable.PACKAGE:
			return String.valueOf(this.token);
		case JcImportTokenTable.CLASS:
			int pt = (this.token >> 8) & 0xFF;
			int ct = this.token & 0xFF;
			return String.valueOf(pt) + "." + String.valueOf(ct);
		case JcImportTokenTable.METHOD:
			int hh = (this.token >> 16) & 0xFF;
			int mm = (this.token >> 8) & 0xFF;
			int ll = this.token & 0xFF;
			return String.valueOf(hh) + "." + String.valueOf(mm) + "." + String.valueOf(ll);
		case JcImportTokenTable.FIELD:
			hh = (this.token >> 16) & 0xFF;
			mm = (this.token >> 8) & 0xFF;
			ll = this.token & 0xFF;
			return String.valueOf(hh) + "." + String.valueOf(mm) + "." + String.valueOf(ll);
		}
		return null;
	}
}
