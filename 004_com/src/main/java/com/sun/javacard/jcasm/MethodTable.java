package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class represents the public method table and package method
 * instance used by a class for method dispatching.
 *
 */
public class MethodTable {
	protected boolean optimize = true;
	public static final int MAX_ENTRIES = 128;
	protected JCClass parentClass;
	protected int base;
	protected boolean isPublic; // is this the public method tables?
	protected Vector<String> nameVector;      // method names is an vector
	protected JCMethod[] methods;    // so is this method object array.
	protected int fixedPkgMethodTableBase = -1; // cached global base of the package method table

	/**
	 * Create a MethodTable instance for a Java Card Class.
	 * 
	 * @param parent
	 *            The parent Java Card Class.
	 * @param base
	 *            The base value.
	 * @param isPublic
	 *            True if this is public method table otherwise false.
	 */
	public MethodTable(JCClass parent, int base, boolean isPublic) {
		// base is the number of entries inherited from superclasses; the first own method has
		// token base.
		assert base <= MAX_ENTRIES : "base <= MAX_ENTRIES";
		parentClass = parent;
		this.base = base;
		this.isPublic = isPublic;
		nameVector = new Vector<String> ();
	}

	/**
	 * Add a method to this method table. The method name must be in "name + desc"
	 * format.
	 *
	 * @param name The name of the method to be added.
	 */
	public void addMethod(String name) {
		nameVector.addElement(name);
		// The method is still added after the error, so the table can exceed MAX_ENTRIES.
		if (nameVector.size() > MAX_ENTRIES) {
			String x = isPublic ? Msg.getMessage("methodTable.public") :  Msg.getMessage("methodTable.package");
			Msg.error("methodTable.0", new Object[] {x, parentClass.getName()});
		}
	}

	/**
	 * Resolve the methods that have to be wrapped in this table.
	 *
	 * @param mst The class's method symbol table.
	 * @param allowUnresolved True if unresolved entries of a public table
	 *            are left empty without an error.
	 */
	public void resolve(SymbolTable<Object,JCMethod> mst, boolean allowUnresolved) {
		// Fewer names than base means inherited entries are missing, so nothing is resolved and
		// methods stays null.
		if (base > nameVector.size()) {
			String x = isPublic ? Msg.getMessage("methodTable.public") :  Msg.getMessage("methodTable.package");
			Msg.error("methodTable.1", new Object[] { x, parentClass.getName()}); 
			return;
		}

		Enumeration<String> e = nameVector.elements();
		
		if (optimize) {
			// With optimize on, the first base names are inherited and skipped; getCount covers
			// only the rest.
			for (int i = 0; i < base; i++) e.nextElement();
		}

		methods = new JCMethod[getCount()];
		int i = 0;
		// Starts one below base because it is incremented before each lookup, so the first entry
		// gets token base.
		int token = base - 1;
		while (e.hasMoreElements()) {
			String m = e.nextElement();
			// this searches for the method completely, in the parent classes
			// recursively, until you search in the Object class too.
			token++;
			JCClass target = parentClass; 
			JCMethod jcm = mst.get(target.getName() + "/" + m);
			// Walks up the superclass chain until a definition is found or the chain ends.
			while (jcm == null) {
				target = target.getSuperClass();
				if (target == null) 
				{
					// A missing public entry can be left empty when allowUnresolved is set;
					// package tables always report.
					if (!allowUnresolved || !isPublic)
						Msg.error ("methodTable.2", new Object [] {m, parentClass.getName()});
					i++; // the unresolved entry is left empty
					break;
				}
				jcm = mst.get(target.getName() + "/" + m);
			}
			
			if (jcm != null)  {
				if (Modifier.isStatic (jcm.getAttributes ())) {
					Msg.error ("methodTable.2", new Object [] {m, parentClass.getName()});
					i++;
				} else {
					int mtoken = jcm.getMethodIdentifier ().getMethodToken ();
	
					// Only the low seven bits are compared, matching the 128-entry limit. Example:
					// token 0x85 matches slot 5.
					if ((mtoken & 0x7F) != token) {
						String x = isPublic ? Msg.getMessage("methodTable.public") :  Msg.getMessage("methodTable.package");
						Msg.error("methodTable.3", new Object[] {new Integer(mtoken), jcm.getName(), x, 
							jcm.getParentClass().getName()});
						// A mismatched method leaves its slot null, so elements() and isPkgMethod
						// can meet null entries.
						i++;
					} else
	 					methods [i++] = jcm;
				}
			}
		}
 	}

	/**
	 * Get the base offset of this table.
	 * 
	 * @return The base.
	 */
	public int getBase() {
		if (optimize)
			return base;
		else
			return 0;
	}

	/**
	 * Get the method count of this table.
	 *
	 * @return The method count.
	 */
	public int getCount() {
		int count;
		if (optimize)
			count = (nameVector.size() - base);
		else
			count = nameVector.size();
		assert count >= 0 : "count < 0: " + parentClass.getName();
		return count;
	}

	/**
	 * Get an enumeration object for the method entries.
	 *
	 * @return The method table enumeration.
	 */
	public Enumeration<JCMethod> elements()
	{
		return new MethodTableEnumerator(methods);
	}

	/**
	 * Get an enumeration object for the method name entries.
	 *
	 * @return The method table name enumeration.
	 */
	public Enumeration<String> nameElements() {
		return nameVector.elements();
	}

	/**
	 * Get the string representation for this table.
	 *
	 * @return The string representation of this table.
	 */
	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		if (isPublic)
			sb.append (".publicMethodTable ");
		else
			sb.append(".packageMethodTable ");
		sb.append (getBase () + " {" + Msg.eol);
		
		for (Enumeration<String> e = nameElements(); e.hasMoreElements(); )
			sb.append ("\t" + e.nextElement()+Msg.eol);
		
		sb.append ("}" + Msg.eol);
		
		return sb.toString ();
	}

	/**
	 * Used to calculate the global index of the package method
	 * table in a package.
	 */ 
	public int getFixedPkgMethodTableBase () {
		if (isPublic)
			return -1;
		if (fixedPkgMethodTableBase != -1)
			return fixedPkgMethodTableBase;
		// Sums bases up the chain and caches the result. When the superclass is in another
		// package, its whole package table count is added too.
		JCClass superClass = parentClass.superClass;
		if (superClass == null) {
			fixedPkgMethodTableBase = base;
		} 
		else if (superClass.parentPackage.equals (parentClass.parentPackage))
		   fixedPkgMethodTableBase = base + 
				superClass.packageMethodTable.getFixedPkgMethodTableBase ();
		else
			fixedPkgMethodTableBase = base + 
				superClass.packageMethodTable.getFixedPkgMethodTableBase () +
				superClass.packageMethodTable.getCount ();
		
		return fixedPkgMethodTableBase;
	}
	
	/**
	 * Retruns true if the method is a local (package) method
	 * of the package in which this class is defined. 
	 * else returns false 
	 */
	public boolean isPkgMethod (JCMethod method) {
	  if (isPublic)
		return false;

	  // Assumes resolve has filled methods first.
	  JCMethod[] methods = this.methods;
	  int size = methods.length;
	  for (int i = 0; i < size; i++) {
		 JCMethod mthd = methods [i];
 		 if (mthd.equals (method))
		  	return true;		   
	  }
	  return false;	
	}
	

	/**
	 * This class implements a method table enumeration.
	 */
	static class MethodTableEnumerator implements Enumeration<JCMethod> {
		private int index;
		private JCMethod[] table;

		/**
		 * Create a method table enumerator.
		 * @param table The method table.
		 */
		MethodTableEnumerator(JCMethod[] table) {
			this.table = table;
		}

		public boolean hasMoreElements() {
			if ((table == null) || (index >= table.length))
				return false;

			return true;
		}

		public JCMethod nextElement() {
			if ((table == null) || (index >= table.length))
				throw new NoSuchElementException("MethodTableEnumerator");

			return table[index++];
		}
	}
}
