package com.sun.javacard.jcasm;

import com.sun.javacard.jcasm.cap.TypeDescriptorEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains the objects that are defined in a Java Card
 * Package. Java Card Classes are assembled together into a package.
 * Once a Java Card Package is complete with all the component information
 * defined, then it can be converted into a CAP file component.
 */
public class JCPackage {

	protected String inputSpec;
	protected PackageIdentifier packageIdentifier;
	protected String name;
	protected int line;
	protected Vector<PackageIdentifier> importVector;
	protected Vector<AppletDeclarator> appletVector;
	protected ConstantPool constantPool;
	
	protected SortableVector<JCClass> classVector;
	public Hashtable<Object,JCClass> symbolTable;
	
	protected boolean usesIntegers;
	/**
	 * Holds the package and class tokens for one external class name; the name is not stored.
	 */
	static class Descriptor {
	  private int packageToken, classToken;
  	  Descriptor (String name, int packageToken, int classToken) {
  			this.packageToken = packageToken;
  			this.classToken = classToken;
  	  }
  	  int getPackageToken () { return packageToken; }
  	  int getClassToken () { return classToken; }
	}
	
	protected Hashtable<String,Descriptor> descriptorTable;
	protected SignaturePool sigPool;
	protected boolean createdFrom22;

	public int packageStartAddress;
	public int packageEndAddress;

	/**
	 * Create a Java Card Package.
	 *
	 * @param name The name of this package.
	 * @param packageId The Package Identifier.
	 * @param line The line number where this package definition appears in the
	 * assembly source.
	 */
	public JCPackage (String name, PackageIdentifier packageId, int line)
	{
		assert (name != null) : "name != null";
		assert (packageId != null) : "packageId != null";
		
		this.name = name;
		packageIdentifier = packageId;
		this.line = line;
		classVector = new SortableVector<JCClass> ();
		importVector = new Vector<PackageIdentifier> ();
		appletVector = new Vector<AppletDeclarator> ();
		constantPool = new ConstantPool (this);
		symbolTable = new Hashtable<Object, JCClass> ();		
		descriptorTable = new Hashtable<String,Descriptor>();
		sigPool = new SignaturePool();
	}

	/**
	 * Get the name of this package.
	 *
	 * @return The package name.
	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Get the Package Identifier.
	 *
	 * @return The Package Identifier.
	 */
	public PackageIdentifier getIdentifier ()
	{
		return packageIdentifier;
	}
	
	/**
	 * Get the Package Identifier referred to by the package token.
	 *
	 * @param The package token of the Package Indentifier.
	 * @return The Package Identifier.
	 */
	public PackageIdentifier getIdentifier (int token)
	{
		assert (token >= 0) : "token >= 0";
		
		// Tokens are indexes into the import list in the order they were added; an index past the
		// end gives null.
		if (token >= importVector.size())
			return null;
		
		return importVector.elementAt (token);
	}

	/**
	 * Get the package token of an import Package Identifier.
	 *
	 * @param pid The Package Identifier.
	 * @return The package token of the Package Identifier.
	 */
	public int getPackageToken (PackageIdentifier pid)
	{
		for (int i = 0, size = importVector.size (); i < size; i++) {
			PackageIdentifier temp = importVector.elementAt (i);
			if (pid.equals (temp))
				return i;
		}
			
		// -1 means the identifier is not imported.
		return -1;
	}

	/**
	 * Does this Java Card package use integer types?
	 *
	 * @return True if it uses integer types, otherwise false.
	 */
	public boolean usesIntegers ()
	{
		return usesIntegers;
	}
	
	public boolean hasRemote () {
		 for (int i = 0; i < classVector.size (); i++) {
			 JCClass jcc = classVector.elementAt (i);
			 if (jcc.isRemote ())
			   return true;
		 }
		 return false;
	}
	
	/**
	 * Set the flag that indicates if this Java Card package uses
	 * integer types or not.
	 *
	 * @param b True if this pacakge uses integer types, otherwise false.
	 */
	protected void usesIntegers (boolean b)
	{
		// The flag only ever goes from false to true; passing false never clears it.
		if (!usesIntegers)
			usesIntegers = b;
	}

	/**
	 * Get an enumeration object of the constant pool entries.
	 * @return The constant pool enumeration.
	 */
	public Enumeration<Info> constantPoolElements ()
	{
		return constantPool.elements ();
	}

	/**
	 * Get the constant pool object.
	 * @return The constant pool.
	 */
	public ConstantPool getConstantPool ()
	{
		return constantPool;
	}
		
	/**
	 * Get the Java Card constant pool entry that is refered to this
	 * index value.
	 * @param entry The constant pool entry.
	 * @return The constant pool entry defined by the index.
	 */
	public Info getConstantPoolEntry (int entry)
	{
		return constantPool.getConstantPoolEntry (entry);
	}

	/**
	 * Add a constant pool entry to the constant pool. It assigns a unique
	 * index to this constant pool entry.
	 * @param info The constant pool entry.
	 */
	public void addConstantPoolEntry (Info info)
	{
		constantPool.addConstantPoolEntry (info);
	}

	/**
	 * Add an applet class to the applet vector.
	 *
	 * @param ad The applet declarator.
	 */
	public void addApplet (AppletDeclarator ad)
	{
		appletVector.addElement (ad);
	}

	/**
	 * Get the number of entries in the applet vector. If this package represents
	 * a library package, then this value must be zero.
	 *
	 * @return The number of applet entries.
	 */
	public int appletCount ()
	{
		return appletVector.size ();
	}

	/**
	 * Get an enumeration object for the applet vector.
	 *
	 * @return The applet enumeration.
	 */	
	public Enumeration<AppletDeclarator> appletElements ()
	{
		return appletVector.elements ();
	}

	/**
	 * Add an import Java Card Package Identifier to the import list.
	 * This package identifier will be assigned a unique package token.
	 *
	 * @param pkgid The Java Card Package Identifier.
	 */
	public void addImport (PackageIdentifier pkgid)
	{
		// The token is this element's index, so the order of addImport calls fixes the tokens.
		importVector.addElement (pkgid);
	}

	/**
	 * Get an enumeration object for the package import vector.
	 * @return The import vector enumeration object.
	 */
	public Enumeration<PackageIdentifier> importElements ()
	{
		return importVector.elements ();
	}
 
	/**
	 * Add a Java Card Class to this package. The class is checked for 
	 * repeats of class name or class token within this package.
	 * @param jcClass The Java Card Class.
	 */
	public void addClass (JCClass jcClass)
	{
		assert (jcClass != null) : "jcClass != null";
	
		String s = jcClass.getName ();
		// The symbol table holds each class twice, under its name and under its ClassIdentifier,
		// so both a repeated name and a repeated token are rejected before anything is stored.
		if (symbolTable.containsKey (s)) {
		  Msg.error ("package.0", new Object [] { s, name });
		  return;
		}
		ClassIdentifier id  = jcClass.getClassIdentifier ();
		if (symbolTable.containsKey (id)) {
		  Msg.error ("package.1", new Object [] { new Integer (id.getClassToken ()), name });
		  return;
		}
		
		// Fields are sorted before the class is registered or its remote method info is built.
		jcClass.sortFields ();
	
		symbolTable.put (s, jcClass);
		symbolTable.put (id, jcClass);
		classVector.addElement (jcClass);
		
		if (!jcClass.isInterface () && jcClass.isRemote())
			jcClass.processRemoteMethodInfo ();
		
	}

	/**
	 * Get the Java Card Class enumeration object for this package.
	 *
	 * @return The Java Card Class enumeration.
	 */
	public Enumeration<JCClass> classElements ()
	{
		return classVector.elements ();
	}
	
	// A descriptor maps a class name to its package and class tokens.
	// Names without a descriptor are looked up among the classes of this
	// package, first as packageName/className and then as className.

	/**
	 * Make an entry in the descriptor table. The descriptor table consists of
	 * all token-package element being converted into tokens.
	 */
	public void addDescriptor (String name, int packageToken, int classToken)
	{
		descriptorTable.put (name, new Descriptor (name, packageToken, classToken));
	}

	/**
	 * Get the package token of the given class name.
	 */
	public int getDescriptorPackageToken (String className)
	{	
		Descriptor d = descriptorTable.get (className);		
		if (d != null)
			return (0x80 | d.getPackageToken ());
		
		JCClass jcc = symbolTable.get (name + "/" + className);
		if (jcc == null)
			jcc = symbolTable.get (className);
		if (jcc != null)
			return (jcc.getRelocAddr () >> 8) & 0xFF;
			
		Msg.error ("package.3", new Object [] {className});
		// Returns 0 after reporting an error, so callers still get a value.
		return 0;
	}

	/**
	 * Get the class token of the given class name.
	 */
	public int getDescriptorClassToken (String className)
	{
		Descriptor d = descriptorTable.get (className);		
		if (d != null)
			return d.getClassToken ();
		
		JCClass jcc = symbolTable.get (name + "/" + className);
		if (jcc == null)
			jcc = symbolTable.get (className);
		if (jcc != null)
			return (jcc.getRelocAddr () & 0xFF);
				
		Msg.error ("package.4", new Object [] {className});
		return 0;
	}



	/**
	 * Get the String representation of this Java Card Package.
	 *
	 * @return The string representation of this Java Card Package.
	 */	
	public String toString ()
	{	
		StringBuffer sb = new StringBuffer ();
		sb.append (".package " + name + " {" + Msg.eol);
		sb.append (".version " + packageIdentifier.getMajorVersion () + "." +
			packageIdentifier.getMinorVersion () + " ;" + Msg.eol);
		sb.append (".aid " + packageIdentifier.getAid () + " ;" + Msg.eol);
		
		sb.append (".imports {" + Msg.eol);
		for (Enumeration<PackageIdentifier> e = importVector.elements (); e.hasMoreElements () ;) {
			PackageIdentifier id = e.nextElement ();
			sb.append (id + ";" + Msg.eol);
		}
		sb.append ("}" + Msg.eol);
		 
		sb.append (constantPool.toString () + Msg.eol);
		
		// enumerate the classes
		for (Enumeration<JCClass> e = classVector.elements (); e.hasMoreElements ();)
			sb.append (e.nextElement ());

		sb.append ("}" + Msg.eol);
		return sb.toString ();
	}

  /**
   	* This is a convinience method to resolve applet instal addresses.
    */
   public void resolveAppletInstallAddrs (SymbolTable<Object,JCMethod> mst) {
	   // Each install method name must be in mst and relocated, and the address is cut to a short.
	   for (int i = 0; i < appletVector.size (); i++)
	   {
		   AppletDeclarator appletd = appletVector.elementAt (i);		
		   String install = appletd.getInstallMethodName ();
		   JCMethod m = mst.get (install);
		   appletd.setInstallMethodAddr ((short)m.getRelocAddr ());
	   } 
  }	
   


	/**
	 * Get the Applet table for this Java Card package. The object from which
	 * this method is called, is assumed to represent a Java Card package.
	 *
	 * @return The applet table byte array.
	 */
	public byte[] getAppletTableByteArray (byte AppletInfoHdr)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream (bos);	
		 
		
		// Each applet entry is preceded by the given header byte. A null entry or an I/O error
		// makes the whole table null.
		for (int i = 0; i < appletVector.size (); i++)
		{
			try {
				dos.writeByte (AppletInfoHdr);
				byte[] temp = appletVector.elementAt (i).toByteArray ();
				if (temp != null) { 
					dos.write (temp);
					dos.flush ();
				} else
					return null;
			}
			catch (IOException e) { return null; }
		}

		return bos.toByteArray ();
	}
	
	
		
	/**
	 * Set the start offset of this package in the CAP file.
	 */
	public void setPackageStart (int offset) {
	   this.packageStartAddress = offset;	
	}
	
	/**
	 * Set the end offset of this package in the CAP file.
	 */
	public void setPackageEnd (int offset) {
	   this.packageEndAddress = offset;	
	}	
	
	/**
	 * Retirieve the start offset of this package in the CAP file.  
	 */
	public int getPackageStart () {
	  return this.packageStartAddress;	
	}
	
	/**
	 * Retrieve the end offset of this package in the CAP file.  
	 */
	public int getPackageEnd () {
	  return this.packageEndAddress;	
	}		
	
	/**
	 * Create a method signature pool from the remote methods
	 * of the remote classes in this package.
	 */
	public void createSignaturePool () {
	
    // Rebuilt from scratch each call, and each remote method gets its offset in the new pool.
    sigPool.methodSignaturePool = new Vector<TypeDescriptorEntry> ();
	  for (int i = 0; i < classVector.size (); i++) { 
			JCClass jcc = classVector.elementAt (i);
			if (!jcc.isRemote ()) continue;
			for (int j = 0; j < jcc.remoteMethods.size (); j++) {
				RemoteMethodInfo rm = jcc.remoteMethods.elementAt (j);					    
					rm.setMethodSigOffset (
				   sigPool.addMethodToSignaturePool(rm.methodNameAndDesc, 
												    rm.parentClass));
		    }   
	  }
	}
	
	/**
	 * Get the signageruPool instance
	 */
	public SignaturePool getSignaturePool () { 
	  // A null pool means not yet built or purged; it is rebuilt on first access.
	  if (sigPool.methodSignaturePool == null) 
		createSignaturePool ();
		
	  return sigPool; 	
	}
	
	/**
	 * Could be used to set the sig pool to null.
	 */
	public void purgeSignaturePool () {
	  sigPool.methodSignaturePool = null;  	
	}
	
	public void set22Flag () {
		createdFrom22 = true;
	}
	
	public boolean is22Package () {
		return createdFrom22;
	}
}
