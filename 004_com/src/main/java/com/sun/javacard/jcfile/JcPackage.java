/*
 * Extends a package definition with its converted classes, constant pool, applet infos, import
 * token table and export file. The applet flag decides the package kind: isAppletPackage returns
 * it and isLibraryPackage returns its negation, and JcClass.isAPIElement uses these to decide what
 * is exported. The int flag is only stored and returned here.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.jcfile.constants.JcConstantPool;

public class JcPackage extends PackageDefinition {
	private boolean acc_int;
	private boolean acc_applet;
	private JcClass[] classes;
	private JcConstantPool cp;
	private JcAppletInfo[] applet_infos;
	private JcImportTokenTable token_table;
	private EfExportFile efExportFile;
	
	public JcPackage(JPackage jpackage) {
		super(jpackage);
	}
	
	public void setAppletFlag(boolean acc_applet) {
		this.acc_applet = acc_applet;
	}

	public boolean getIntFlag() {
		return acc_int;
	}

	public void setIntFlag(boolean acc_int) {
		this.acc_int = acc_int;
	}
	
	public JcConstantPool getConstantPool() {
		return this.cp;
	}
	
	public void setConstantPool(JcConstantPool cp) {
		this.cp = cp;
	}
	
	public JcClass[] getClasses() {
		return this.classes;
	}

	public void setClasses(JcClass[] classes) {
		this.classes = classes;
	}
	
	/**
	 * Exact match on the name as getClassName returns it; setClasses must have run first, and null
	 * means no such class in this package.
	 */
	public JcClass getClass(String name) {
		for (JcClass jc : this.classes) {
			if (jc.getClassName().equals(name)) {
				return jc;
			}
		}
		return null;
	}
	
	/**
	 * Finds the class first, then the method by name and descriptor; null if either is missing.
	 */
	public JcMethod getMethod(String className, String name, String descriptor) {
		JcClass jc = this.getClass(className);
		if (jc == null) {
			return null;
		}
		for (JcMethod method : jc.getMethods()) {
			if ((method.getMethodName().equals(name)) &&
					(method.getMethodDescriptor().equals(descriptor))) {
				return method;
			}
		}
		return null;
	}
	
	/**
	 * Same two-step lookup as getMethod, over fields.
	 */
	public JcField getField(String className, String name, String descriptor) {
		JcClass jc = this.getClass(className);
		if (jc == null) {
			return null;
		}
		for (JcField field : jc.getFields()) {
			if ((field.getFieldName().equals(name)) &&
					(field.getFieldDescriptor().equals(descriptor))) {
				return field;
			}
		}
		return null;
	}

	public JcAppletInfo[] getAppletInfos() {
		return applet_infos;
	}

	public void setAppletInfos(JcAppletInfo[] applet_infos) {
		this.applet_infos = applet_infos;
	}
	
	public JcImportTokenTable getImportTokenTable() {
		return this.token_table;
	}
	
	public void setImportTokenTable(JcImportTokenTable token_table) {
		this.token_table = token_table;
	}
	
	/**
	 * A package with the applet flag unset, including before setAppletFlag is ever called, counts
	 * as a library package.
	 */
	public boolean isLibraryPackage() {
		return !this.acc_applet;
	}
	
	public boolean isAppletPackage() {
		return this.acc_applet;
	}

	public void setEfExportFile(EfExportFile efExportFile) {
		this.efExportFile = efExportFile;
	}
	
	public EfExportFile getEfExportFile() {
		return this.efExportFile;
	}

}
