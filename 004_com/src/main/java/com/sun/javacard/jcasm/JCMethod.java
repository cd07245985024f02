package com.sun.javacard.jcasm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class encapsulates a Java Card method. It contains a
 * Method Identifier, a Java Card statement vector, Exception Table,
 * stack and locals counts etc.
 */
public class JCMethod extends Member {
  // CAP file access flags
  
  /**
   * The Access Flags implied by CAP file format for remote method, in addition
   * to those defined by <code>java.lang.reflect.Modifier</code>
   */
  public static final int ACC_REMOTE	= 0x20; 
	
	protected MethodIdentifier methodIdentifier;
	protected JCClass parentClass;      // parent class
	protected Vector<Statement> statementVector = new Vector<Statement> ();      // Statement vector
	protected ExceptionTable exceptionTable; 
	protected int stack; 
	protected int locals; 
	private Hashtable<String, Integer> symbolTable = new Hashtable<String, Integer> ();
	private int relPc;                  // relative program counter
	private int size;
	private boolean abstractError;
	private boolean nativeError;
	private boolean sizeError;
	                      
	/**
	 * The unique native token of this method in the VM implementation
	 * for Java Card virtual machines. Operating systems, can choose
	 * to optimize their implementation by assigning an integer token
	 * for every native method they need. This is an optional feature.
	 */
	public short nativeToken;
	
	private int headerSize;


	/**
	 * Create the Java Card Method.
	 *
	 * @param jcc The parent Java Card Class of this method.
	 * @param attributes The access flags of this method.
	 * @param name The name of this method.
	 * @param line The line number where this method is defined in the assembly soruce. 
	 */
	public JCMethod (JCClass jcc, int attributes, String name, int line)
	{
		super (attributes, name, line, 0);
		parentClass = jcc;
		checkForInts(name);
		headerSize = 0;
	}

	/**
	 * Delegates first so the parent class is set before checkForInts runs; the descriptor is
	 * scanned in both constructors.
	 */
	public JCMethod (JCClass jcc, int attributes, String name, MethodIdentifier mi, int line)
	{
	  this (jcc, attributes, name, line);
	  methodIdentifier = mi;
	  headerSize=0;
	}
	
	/**
	 * Get the MethodIdentifier for this method.
	 *
	 * @return The MethodIdentifier of this method.
	 */
	public MethodIdentifier getMethodIdentifier ()
	{
		return methodIdentifier;
	}

	/**
	 * Get the parent Java Card Class of this method.
	 *
	 * @return The parent Java Card Class.
	 */
	public JCClass getParentClass ()
	{
		return parentClass;
	}
	
	/**
	 * Add an entry to the exception table.
	 *
	 * @param entry The new Table Entry.
	 */
	public void addExceptionTableEntry (ExceptionTableEntry entry)
	{
		if (exceptionTable == null)
			exceptionTable = new ExceptionTable ();
		exceptionTable.addExceptionEntry (entry);
	}

	/**
	 * Get this methods exception table object.
	 *
	 * @return The exception table.
	 */
	public ExceptionTable getExceptionTable ()
	{
		return exceptionTable;
	}	
	
	/**
	 * Get an enumeration object for the methods statement vector.
	 *
	 * @return The statement enumeration.
	 */
	public Enumeration<Statement> statementElements ()
	{
		return statementVector.elements ();
	}

	/**
	 * Set the maximum stack size for this method.
	 * @param stack The maximum stack size.
	 */
	protected void setStack (int stack)
	{
		this.stack = stack;
	}

	/**
	 * Set the locals count for this method.
	 * @param locals The number of locals for this method.
	 */
	protected void setLocals (int locals)
	{
		this.locals = locals;
	} 
	
	/**
	 * Get the parameter count for this method.
	 * <i>Implementation notes: This method is fragile and make simplifying assumptions
	 * about the the signature of this method.</i>
	 * @return The number of parameters for this method.
	 */
	public int getParams ()
	{
		int params = 0;
		int i = 0;
		char ch;

		// Instance methods count the receiver as one parameter slot; static methods start at zero.
		params = Modifier.isStatic(attributes) ? 0 : 1;
		
		// skip to open paren
		while (name.charAt (i++) != '(');

		// while processing signature
		while ((ch = name.charAt (i++)) != ')') {
			// Slots counted: boolean, byte, short and references take one, int takes two. An array
			// of any element type is a single reference, so "[I" adds one, not two. Example:
			// "(SI[BLx;)V" on an instance method gives 1+1+2+1+1 = 6.
			switch (ch) {
				case 'Z':
				case 'B':
				case 'S':
					params++;		      
					break;
				case 'I':
					params +=2;
					break;
				// Skips the class name up to ';' so its letters are not counted as types.
				case 'L':
					while (name.charAt (i++) != ';');  
					params++;
					break;
				case '[':
					switch (name.charAt (i++)) {
						case 'Z':
						case 'B':
						case 'I':
						case 'S':
							params++;
							break;
						case 'L':
							while (name.charAt (i++) != ';');  
							params++;
							break;
						default:
							assert false : "getParams()";		 	
					}
					break;
				default:
					assert false : "getParams()";		
			}
		}
    
		return params;
	}

	/**
	 * Get the method definition header for this method.
	 *
	 * @return The method definition header.
	 */
	public byte[] getMethodHeader ()
	{
		int param = 0;
		byte[] b;
		
		// Abstract methods of an interface produce no header, matching size() returning 0 for
		// them.
		if (Modifier.isInterface (parentClass.getAttributes ()) && Modifier.isAbstract (getAttributes()))
			return new byte [0];

		param = getParams ();

		// The compact two-byte header packs each count in four bits, so it is used only when
		// stack, params and locals are all 15 or less; otherwise the four-byte extended form with
		// 0x80 in the first byte holds each count in a full byte.
		if ((stack <= 15) && (param <= 15) && (locals <= 15)) {
			b = new byte [2];
			b [0] = (byte) (stack & 0x0f);
			b [1] = (byte) ((param << 4) | (locals & 0x0f));
      
		}
		else {
			b = new byte [4];
			b [0] = (byte) 0x80;
      b [1] = (byte) stack;
      b [2] = (byte) param;
      b [3] = (byte) locals;
		}
  
		// set abstract flag
		if (Modifier.isAbstract (attributes)) {
			b[0] |= 0x40;
		}
		
		// A native method keeps only the first header byte with 0x20 set, giving a one-byte
		// header; size() relies on this same one-byte length.
		if (Modifier.isNative (attributes)) {
			byte [] temp = new byte [1];
			temp [0] = b [0];
			temp [0] |= 0x20;
			b = temp;
		}
		
		return b;
	}
	
	/**
	 * Appends a statement and gives it the current relative pc. On an abstract or native method
	 * only the first statement is rejected with an error; later ones are added.
	 */
	public void addStatement (Statement stmt)
	{
		if (Modifier.isAbstract (attributes)) {
			if (!abstractError) {
				Msg.error ("method.1", new Object [] {name});
				abstractError = true;
				return;
			}
		}
		
		if (Modifier.isNative (attributes)) {
			if (!nativeError) {
				Msg.error ("method.2", new Object [] {name});
				nativeError = true;
				return;
			}
		}
		
		statementVector.addElement (stmt);
		// Labels are matched case-insensitively. A duplicate label reports an error but still
		// overwrites the earlier offset.
		if (stmt.label != null) {
			String label = stmt.label.toLowerCase ();
			if (symbolTable.containsKey (label))
				Msg.error ("method.0", new Object [] {label, new Integer (stmt.lineNumber)});
			symbolTable.put (label, new Integer (relPc));
		}
		stmt.relPc = relPc;
		relPc += stmt.size ();
		size += stmt.size ();
		
		// Bytecode size above 32767 reports once per method; the statement is still added.
		if (size > 32767) {
			if (!sizeError) {
				Msg.error ("method.3", new Object [] {name});
				sizeError = true;
			}
		}
	}

	/**
	 * Get the size as it would appear in the method component.
	 *
	 * @return The size.
	 */
	public int size ()
	{
	  int params, size;
		
		if (Modifier.isInterface (parentClass.getAttributes ()) && Modifier.isAbstract (getAttributes()))
			return 0;
		
	  // Native methods use a one-byte header, as getMethodHeader builds it.
	  if (Modifier.isNative (attributes)) 
	  	return this.size + 1; // 1 is the header size

		params = getParams ();
		size = 0;
		// Uses the same 15-or-less test as getMethodHeader so the size matches the bytes written.
		if ((stack <= 15) && (params <= 15) && (locals <= 15))
			size = 2;
		else
			size = 4;
		// return actual size
		return this.size + size;
	}

	/**
	 * Resolves label references in statements and the exception table to relative pcs. Outside
	 * debug mode the symbol table is then dropped, so a second call returns at once.
	 */
	protected void methodFixup ()
	{
		if (symbolTable == null)
			return;
		 
		for (Enumeration<Statement> e = statementVector.elements (); e.hasMoreElements(); ) {
			Statement stmt = e.nextElement ();
			stmt.methodFixup (symbolTable);
		}
		
		if (exceptionTable != null)
			exceptionTable.fixup (symbolTable);
		
		if (!(Globals.debug))
			symbolTable = null;
	}

	/**
	 * Native Token methods manipulate the optional method native token.
	 */
	public void setNativeToken (short nativeToken) { this.nativeToken = nativeToken; }
	public short getNativeToken () { return nativeToken; }

	/**
	 * Index of the method component block that holds this method; a classic CAP file has the one
	 * block 0.
	 */
	public int getBlockIndex () { return 0; }
	
	/**
	 * Marks the parent package as using ints when any parameter is 'I'. Return types and array
	 * element types after '[' are not checked. The parent class must already be set.
	 */
	private void checkForInts (String signature)
	{
		char c;
		int i = 0;
		
		// skip to open paren
		while (signature.charAt (i++) != '(');

		// while processing signature
		while ((c = signature.charAt (i++)) != ')') {
			switch (c) {
				case 'L':
					while (signature.charAt (i++) != ';');
					break;
				case 'I':
					parentClass.getParentPackage ().usesIntegers (true);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Get the byte representation of this method. This is assumed
	 * to be a sequence of bytes as it would appear in the method component.
	 *
	 * @return The bye array of this method.
	 */
	public byte[] toByteArray ()
	{
		// Interface abstract methods give an empty array, since they have no header or body.
		if (size () == 0)
			return new byte [0];
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream (bos);
		
		try {
			byte[] header = getMethodHeader ();
			dos.write (header, 0, header.length);
			for (Enumeration<Statement> e = statementVector.elements (); e.hasMoreElements (); ) {
				Statement stmt = e.nextElement ();
				byte[] temp = stmt.toByteArray ();
				dos.write (temp, 0, temp.length);
			}
			dos.flush ();
		}
		catch (IOException e) { return null;	}
		// The written bytes must equal size(), so the header rules in size() and getMethodHeader
		// must stay the same.
		assert (size () == bos.size ()) : "size() != bos.size()";
		return bos.toByteArray ();
	}

	/**
	 * Get the String representation of this method.
	 * 
	 * @return The string representation.
	 */	
	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append (".method " + super.toString ());
		if (methodIdentifier != null)
			sb.append (" <" + methodIdentifier + ">");
		sb.append (" {" + Msg.eol);
		sb.append ("method_header: " + Msg.toHexString (getMethodHeader ()) + Msg.eol);
		for (Enumeration<Statement> e = statementVector.elements (); e.hasMoreElements ();) {
			Statement stmt = e.nextElement ();
			sb.append (stmt);
		}

		if (exceptionTable != null)
			sb.append (exceptionTable + Msg.eol);

		// for debugging only
		if (Globals.debug && (symbolTable != null))
			sb.append ("// " + symbolTable + Msg.eol);
		
		sb.append ("}" + Msg.eol);
		return sb.toString ();
	}
	
	boolean isRemote () {
     return (getAttributes () & ACC_REMOTE) != 0;
	}


	/**
	 * Get the size of the method header for this method.
	 *
	 * @return The size of the method header.
	 */
	public int getHeaderSize () {
     // Cached after the first call; 0 means not yet computed, and an interface abstract method,
     // whose header is empty, is recomputed each time.
     if (headerSize == 0)
       headerSize = getMethodHeader ().length;
	 	return headerSize;	
	}
	
	
	/**
	 * Is this method a Global Remote Token? That it could be
	 * referenced by a code in another package, to a token 
	 * that is constant.
	 */ 
	public boolean isGRTCandidate () {
	
	  JCPackage pkg = parentClass.getParentPackage ();	  
		
		// check if the method access modifier is public or protected?
		if (Modifier.isPublic (attributes) ||
			 Modifier.isProtected (attributes)) { 
			  
			// if package does not contain any 
			// applet, it is a library package,
			// and its methods must be assumed to
			// externally, i.e. from another package.
			// If the package contains applets, 
			// then only public interfaces of the
			// shareable class can be externally
			// referenced.
			if (pkg.appletCount () == 0)
				return true;
			
			else
			if (Modifier.isInterface (parentClass.getAttributes()) &&
				 parentClass.isShareable ())
			  return true;				  
		}			
  			  		 	   
	  // if method offset does not fit in a signed short?
	  if (getRelocAddr () > 32767) 
			return true;
	
	  return false;				
	}
}
