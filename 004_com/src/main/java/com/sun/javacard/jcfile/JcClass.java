/*
 * Wraps a class definition with the data Java Card conversion adds to it: public superclass and
 * superinterface name lists, fields and methods as JcField and JcMethod, public and package method
 * tables, instance size and reference token figures, implemented interface infos and the matching
 * export file class. Callers fill these through setters after construction. The query methods read
 * those arrays without null checks, so the matching setter must run first. isAPIElement combines
 * class flags with the owning package's kind, and JcField and JcMethod build their own API test on
 * top of it.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.exportfile.EfClass;

public class JcClass extends ClassDefinition {
	private boolean interface_type;
	private boolean shareable_type;
	/**
	 * Slash-separated internal names such as javacard/framework/Applet; isApplet and
	 * inheritsRemote compare against these exactly, so only names present here are found.
	 */
	private String[] public_super_classes;
	private String[] super_interfaces;
	private String[] public_super_interfaces;
	private JcField[] fields;
	private JcMethod[] methods;
	private String[] remote_interfaces;
	private JcMethodTable public_method_table;
	private JcMethodTable package_method_table;
	private int declared_instance_size;
	private int first_reference_token;
	private int reference_count = 0;
	private JcImplementedInterfaceInfo[] implemented_interface_infos; 
	private JcImplementedInterfaceInfo[] implemented_remote_interface_infos;
	private EfClass efClass;
	
	/**
	 * Built from an existing ClassDefinition through the superclass constructor; the flag clearing
	 * runs afterwards so it acts on the flags that constructor set up.
	 */
	public JcClass(ClassDefinition cdef) {
		super(cdef);
		// Unset ACC_SUPER flag
		this.access_flags &= ~0x20;	
	}
	
	public void setRemoteInterfaces(String[] remote_interfaces) {
		this.remote_interfaces = remote_interfaces;
	}
	
	public String[] getRemoteInterfaces() {
		return this.remote_interfaces;
	}
	
	/**
	 * True when javacard/framework/Applet is one of the public superclasses; a dotted name would
	 * not match. setPublicSuperClasses must have run, since the loop reads the array's length.
	 */
	public boolean isApplet() {
		for (int i = 0; i < this.public_super_classes.length; i++) {
			if (this.public_super_classes[i].equals("javacard/framework/Applet")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same exact-name test as isApplet, but over the public superinterfaces and for
	 * javacard/framework/MultiSelectable.
	 */
	public boolean isMultiSelectable() {
		for (int i = 0; i < this.public_super_interfaces.length; i++) {
			if (this.public_super_interfaces[i].equals("javacard/framework/MultiSelectable")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks three places in order: the class's own name, then the public superclasses, then the
	 * public superinterfaces. Only the first case, where this type is java/rmi/Remote itself, also
	 * sets the inherited remoteFlag; the other two just return true.
	 */
	public boolean inheritsRemote() {
		if (this.getClassName().equals("java/rmi/Remote")) {
			super.remoteFlag = true;
			return true;
		}
		for (int i = 0; i < this.public_super_classes.length; i++) {
			if (this.public_super_classes[i].equals("java/rmi/Remote")) {
				return true;
			}
		}
		for (int i = 0; i < this.public_super_interfaces.length; i++) {
			if (this.public_super_interfaces[i].equals("java/rmi/Remote")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isShareableType() {
		return this.shareable_type;
	}

	public void setShareableType(boolean shareable_type) {
		this.shareable_type = shareable_type;
	}
	
	@Override
	public boolean isInterfaceType() {
		return this.interface_type;
	}

	public void setInterfaceType(boolean interface_type) {
		this.interface_type = interface_type;
	}
	
	public String[] getPublicSuperClasses() {
		return this.public_super_classes;
	}

	public void setPublicSuperClasses(String[] public_super_classes) {
		this.public_super_classes = public_super_classes;
	}

	public String[] getSuperInterfaces() {
		return this.super_interfaces;
	}

	public void setSuperInterfaces(String[] super_interfaces) {
		this.super_interfaces = super_interfaces;
	}

	public String[] getPublicSuperInterfaces() {
		return this.public_super_interfaces;
	}

	public void setPublicSuperInterfaces(String[] public_super_interfaces) {
		this.public_super_interfaces = public_super_interfaces;
	}

	/**
	 * Linear search over the declared methods; overloads are told apart by descriptor, and the
	 * first method matching both name and descriptor is returned, or null.
	 */
	public JcMethod getMethod(String name, String descriptor) {
		for (int i = 0; i < this.methods.length; i++) {
			if ((this.methods[i].getMethodName().equals(name)) &&
					(this.methods[i].getMethodDescriptor().equals(descriptor))) {
				return this.methods[i];
			}
		}
		return null;
	}
	
	/**
	 * Searches the public method table rather than the declared methods array, so the answer
	 * depends on what that table was built with. A table whose array is null gives false, but the
	 * table itself must be set.
	 */
	public boolean hasVirtualMethod(String name, String descriptor) {
		MethodDefinition[] methods = this.public_method_table.getMethods();
		if (methods == null) {
			return false;
		}
		for (int i = 0; i < methods.length; i++) {
			if ((methods[i].getMethodName().equals(name)) &&
				(methods[i].getMethodDescriptor().equals(descriptor))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Splits at the first parenthesis, e.g. process(Ljavacard/framework/APDU;)V becomes name
	 * process and descriptor (Ljavacard/framework/APDU;)V; a string with no parenthesis returns
	 * null without searching.
	 */
	public JcMethod getMethod(String signature) {
		int index = signature.indexOf("(");
		if (index == -1) {
			return null;
		}
		// The descriptor part keeps the opening parenthesis, matching the form stored by
		// getMethodDescriptor.
		return this.getMethod(signature.substring(0, index), signature.substring(index, signature.length()));
	}
	
	public JcMethod[] getMethods() {
		return this.methods;
	}

	public void setMethods(JcMethod[] methods) {
		this.methods = methods;
	}

	public JcField[] getFields() {
		return this.fields;
	}

	public void setFields(JcField[] fields) {
		this.fields = fields;
	}

	public JcMethodTable getPublicMethodTable() {
		return public_method_table;
	}

	public void setPublicMethodTable(JcMethodTable public_method_table) {
		this.public_method_table = public_method_table;
	}

	public JcMethodTable getPackageMethodTable() {
		return package_method_table;
	}

	public void setPackageMethodTable(JcMethodTable package_method_table) {
		this.package_method_table = package_method_table;
	}

	public int getDeclaredInstanceSize() {
		return this.declared_instance_size;
	}

	public void setDeclaredInstanceSize(int declared_instance_size) {
		this.declared_instance_size = declared_instance_size;
	}

	public int getFirstReferenceToken() {
		return this.first_reference_token;
	}

	public void setFirstReferenceToken(int first_reference_token) {
		this.first_reference_token = first_reference_token;
	}

	public int getReferenceCount() {
		return this.reference_count;
	}

	public void setReferenceCount(int reference_count) {
		this.reference_count = reference_count;
	}

	public JcImplementedInterfaceInfo[] getImplementedInterfaceInfos() {
		return this.implemented_interface_infos;
	}

	public void setImplementedInterfaceInfos(JcImplementedInterfaceInfo[] implemented_interface_infos) {
		this.implemented_interface_infos = implemented_interface_infos;
	}
	
	public JcImplementedInterfaceInfo[] getImplementedRemoteInterfaceInfos() {
		return this.implemented_remote_interface_infos;	
	}
	
	public void setImplementedRemoteInterfaceInfos(JcImplementedInterfaceInfo[] implemented_remote_interface_infos) {
		this.implemented_remote_interface_infos = implemented_remote_interface_infos;	
	}
	
	/**
	 * Library packages export every public class, while applet packages export only public
	 * shareable interfaces; a public ordinary class in an applet package is therefore not an API
	 * element.
	 */
	public boolean isAPIElement(JcPackage jp) {
		if (jp.isLibraryPackage() && this.isPublic()) {
			return true;
		}
		if (jp.isAppletPackage() && this.isPublic() 
				&& this.isShareableType() && this.isInterfaceType()) {
			return true;
		}
		return false;
	}
	
	public void setEfClass(EfClass efClass) {
		this.efClass = efClass;
	}
	
	public EfClass getEfClass() {
		return this.efClass;
	}
	
	/**
	 * Returns the first field matching both name and descriptor, or null; setFields must have run
	 * first.
	 */
	public JcField getField(String name, String descriptor) {
		for (JcField field : this.fields) {
			if ((field.getFieldName().equals(name)) && 
					(field.getFieldDescriptor().equals(descriptor))) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Writes one line per declared field to standard output: position, field token, modifier
	 * words, descriptor and name. An absent modifier leaves an empty word, so the separating
	 * spaces remain.
	 */
	public void printFields() {
		System.out.println("\n Fields of " + this.getClassName() + " (as read from *.class files)");
		for (int i = 0; i < this.fields.length; i++) {
			JcField field = this.fields[i];
			String s = "" + i + " " +
				field.getFieldToken() + " " +
				(field.isPublic() ?"public":"") + " " + 
				(field.isProtected() ?"protected":"") + " " + 
				(field.isStatic() ?"static":"")   + " " + 
				(field.isFinal() ?"final":"") + " " + 
				field.getFieldDescriptor() + " " + 
				field.getFieldName();
			System.out.println(s);
		}
	}

	/**
	 * Prints three lists: the declared methods, then the public method table, then the package
	 * method table. Table entries are MethodDefinition, so only base accessors are used there, and
	 * both tables must be set or the later loops fail.
	 */
	public void printMethods() {
		System.out.println("\n Methods of " + this.getClassName() + " (as read from *.class files)");
		for (int i = 0; i < this.methods.length; i++) {
			JcMethod method = this.methods[i];
			String s = "" + i + " " +
				method.getMethodToken() + " " +
				(method.isPublic() ?"public":"") + " " + 
				(method.isProtected() ?"protected":"") + " " + 
				(method.isStatic() ?"static":"")   + " " + 
				(method.isFinal() ?"final":"") + " " + 
				(method.isAbstract() ?"abstract":"") + " " + 
				method.getMethodDescriptor() + " " + 
				method.getMethodName();
			System.out.println(s);
		}
		System.out.println("\n Methods of " + this.getClassName() + " (in its PUBLIC method table)");
		for (int i = 0; i < this.public_method_table.getMethods().length; i++) {
			MethodDefinition mdef = this.public_method_table.getMethods()[i];
			String s = "" + i + " " +
				mdef.getMethodToken() + " " +
				(mdef.isPublic() ?"public":"") + " " + 
				(mdef.isProtected() ?"protected":"") + " " + 
				(mdef.isStatic() ?"static":"")   + " " + 
				(mdef.isFinal() ?"final":"") + " " + 
				(mdef.isAbstract() ?"abstract":"") + " " + 
				mdef.getMethodDescriptor() + " " + 
				mdef.getMethodName();
			System.out.println(s);
		}
		System.out.println("\n Methods of " + this.getClassName() + " (in its PACKAGE method table)");
		for (int i = 0; i < this.package_method_table.getMethods().length; i++) {
			MethodDefinition mdef = this.package_method_table.getMethods()[i];
			String s = "" + i + " " +
				mdef.getMethodToken() + " " +
				(mdef.isPublic() ?"public":"") + " " + 
				(mdef.isProtected() ?"protected":"") + " " + 
				(mdef.isStatic() ?"static":"")   + " " + 
				(mdef.isFinal() ?"final":"") + " " + 
				(mdef.isAbstract() ?"abstract":"") + " " + 
				mdef.getMethodDescriptor() + " " + 
				mdef.getMethodName();
			System.out.println(s);
		}
    }
	
    /**
     * Goes through getMethods, so an empty array gives false; the later hasProtectedMethods and
     * the two field checks follow the same pattern.
     */
    public boolean hasPublicMethods() {
    	JcMethod[] methods = this.getMethods();
    	for (int i = 0; i < methods.length; i++) {
    		if (methods[i].isPublic()) {
    			return true;
    		}
    	}
    	return false;	
	}
	    
    public boolean hasProtectedMethods() {
    	JcMethod[] methods = this.getMethods();
    	for (int i = 0; i < methods.length; i++) {
    		if (methods[i].isProtected()) {
    			return true;
    		}
    	}
    	return false;    
    }
	    
    public boolean hasPublicFields() {
    	JcField[] fields = this.getFields();
    	for (int i = 0; i < fields.length; i++) {
    		if (fields[i].isPublic()) {
    			return true;
    		}
    	}
    	return false;	
	}

    public boolean hasProtectedFields() {
    	JcField[] fields = this.getFields();
    	for (int i = 0; i < fields.length; i++) {
    		if (fields[i].isProtected()) {
    			return true;
    		}
    	}
    	return false;	
	}
    
	/**
	 * Interfaces defer to the superclass's remote test. Classes use inheritsRemote, which also
	 * sets remoteFlag when the class is java/rmi/Remote itself.
	 */
	@Override
	public boolean isRemote() {
		if (this.isInterfaceType()) {
			return super.isRemote();
		} else {
			return this.inheritsRemote();
		}
	}
}
