package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.SymbolTable;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * A Mask contains a list of packages refered to in one or more applications.
 *
 */
public class RomMask {
	/**
	 * Packages are kept in insertion order, so enumeration and the size report follow the order in
	 * which addPackage was called.
	 */
	protected Vector<JCPackage> packageVector;
	protected SymbolTable<Object,JCClass> classSymbolTable;
	protected SymbolTable<Object,JCMethod> methodSymbolTable;
	protected SymbolTable<Object,Field> fieldSymbolTable;

	public RomMask() {
            packageVector = new Vector<JCPackage>();
            classSymbolTable = new SymbolTable<Object,JCClass>();
            methodSymbolTable = new SymbolTable<Object,JCMethod>();
            fieldSymbolTable = new SymbolTable<Object,Field>(); 
        }

	/**
	 * @param identifier
	 * @return true if this mask contains a package with the specified package
	 *         version
	 */
	public boolean containsPackage(PackageIdentifier identifier) {
       		// Linear scan over all packages; a package matches only when its whole identifier is
       		// equal.
       		for (JCPackage pkg : packageVector) {
		    if(pkg.getIdentifier().equals(identifier))
			return true;
		}
		return false;
	}

	/**
	 * @param name
	 * @return true if this mask contains a package with the specified name
	 */
	public boolean containsPackage(String name) {
        	for (JCPackage pkg : packageVector) {
		  if(pkg.getName().equals(name))
			return true;
		}
		return false;
        }

	/**
	 * Adds a package to this mask.
	 * 
	 * @param jcp Java Card Package 
	 */
	public void addPackage(JCPackage jcp) {
		if (jcp == null)
			return;
		
		// A duplicate identifier or a duplicate name is reported and the package is dropped, so
		// neither the vector nor the symbol tables see it.
		if (this.containsPackage(jcp.getIdentifier()))
		{
			Msg.error("mask.1", new Object[] { jcp.getIdentifier().toString() });
			return;
		}
		
		if (this.containsPackage(jcp.getName()))
		{
			Msg.error("mask.1", new Object[] { jcp.getName() });
			return;
		}
		
		packageVector.addElement(jcp);

		// The package symbol table is merged into the class table, while each class contributes
		// its method and field tables below.
		classSymbolTable.merge(jcp.symbolTable);

		Enumeration enumeration = jcp.classElements();
		while(enumeration.hasMoreElements()) {
			JCClass jcc = (JCClass)enumeration.nextElement();
			methodSymbolTable.merge(jcc.methodSymbolTable);
			fieldSymbolTable.merge(jcc.fieldSymbolTable);
		}
	}

	/**
	 * @return an Enumeration of the JCPackage instances in this mask
	 */
	public Enumeration<JCPackage> packageElements() {
		return packageVector.elements(); 
	}

	/**
	 * @return retrieve the class symobl table in mask
	 */
	public SymbolTable<Object, JCClass> getClassSymbolTable() {
		return classSymbolTable;
	}
	
	/**
	 * @return retrieve the method symobl table in mask
	 */
	public SymbolTable<Object, JCMethod> getMethodSymbolTable() {
		return methodSymbolTable;
	}

	/**
	 * @return the total number of entries in this mask
	 */
	public int getSymbolCount() {
		// Counts classes, fields and methods together, for example 3 classes, 5 fields and 10
		// methods give 18.
		return classSymbolTable.size() + fieldSymbolTable.size()
				+ methodSymbolTable.size();
	}
}
