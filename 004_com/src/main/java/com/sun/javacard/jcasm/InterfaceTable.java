package com.sun.javacard.jcasm;

import java.util.Vector;

/**
 * A class representing a class interface table.
 */
public final class InterfaceTable {

  /**
   * The entry count is written as a single byte, and additions past this limit are reported as
   * errors instead of being stored.
   */
  public static final int MAX_ENTRIES = 128;

  // First line on which this table is anounced in .jca source
  private int lineNumber;

  // Identification of superinterface implemented by current class
  private ClassIdentifier classIdentifier;

  private String className;

  // Table of method indexes in parent class
  private Vector<Integer> indexVector;

  // Table of method names and descriptors
  private Vector<String> nameDescrVector;

  // Parent class 
  private JCClass parentClass;

  // Non-null if resolved.
  private JCClass resolvedTo;

  /**
   * Create a new otherwise unfinished interface table
   */
  public InterfaceTable(JCClass parentClass,
          ClassIdentifier classIdentifier,
          int lineNumber) {
    if (classIdentifier == null) {
      throw new NullPointerException();
    }
    this.parentClass = parentClass;
    this.classIdentifier = classIdentifier;
    this.lineNumber = lineNumber;
    indexVector = new Vector<Integer>();
    nameDescrVector = new Vector<String>();
  }

  /**
   * Create a new otherwise unfinished interface table
   */
  InterfaceTable(JCClass parentClass,
          String className,
          int lineNumber) {
    assert(className != null) : "className != null";
    this.parentClass = parentClass;
    this.className = className;
    this.lineNumber = lineNumber;
    indexVector = new Vector<Integer>();
    nameDescrVector = new Vector<String>();
  }

  /**
   * Add an interface index to this table.
   */
  public void addInterfaceIndex(int index) {
    // On overflow the index is dropped after reporting, so the table keeps at most MAX_ENTRIES
    // indexes.
    if (indexVector.size() >= MAX_ENTRIES) {        // check table bounds
      Object[] args = {lineNumber};
      Msg.error("itable.0", args);
    } else {
      indexVector.addElement(index);
    }
  }

  public void addRemoteMethodInfo(String name_descr, int index) {
    if (indexVector.size() >= MAX_ENTRIES) {        // check table bounds
      Object[] args = {lineNumber};
      Msg.error("itable.0", args);
    } else {
      // Both vectors grow together here, but addInterfaceIndex grows only indexVector, so their
      // positions line up only if a table uses just one of the two methods.
      indexVector.addElement(index);
      nameDescrVector.addElement(name_descr);
    }
  }

   
  /**
   * Returns the name of the interface implemented by this interface table.
   */
  public String getName() {
    return className;
  }


  /**
   * Returns the class that implements the interface.
   */
  public JCClass getParentClass() {
    return parentClass;
  }

  /**
   * Return ClassIdentifier of interface for this interface table.
   */
  public ClassIdentifier getClassIdentifier() {
    return classIdentifier;
  }

  /**
   * Yields the package token for a given package identifier in the current package.
   * @param pid being a valid package identifier used in the current package.
   * @return the token of this package identifier in the parent package.
   */
  public int getParentPackageToken(PackageIdentifier pid) {
    // Package tokens are assigned per package, so the lookup goes through the parent class's
    // package.
    return parentClass.getParentPackage().getPackageToken(pid);
  }

  /**
   * Resolve this interface table to the given class
   * This is used to detect if an interface is ends up being
   * declared in the same package as this class table
   */
  public void resolve(JCClass c) {
    // Rejects null so that isResolved() reliably means an in-package interface is known.
    if (c == null) {
      throw new NullPointerException();
    }
    resolvedTo = c;
  }

  public JCClass resolve() {
    assert(resolvedTo != null) : "resolvedTo != null";
    return resolvedTo;
  }

  public boolean isResolved() {
    return resolvedTo != null;
  }
    
  /**
   * Returns the name and descriptor vector of this interface table.
   */
  public Vector<String> getNameDescrVector() {
    // Returns a copy so callers cannot change the table's contents.
    if (nameDescrVector != null) {
      Vector<String> ret = new Vector<String>();
      ret.addAll(nameDescrVector);
      return ret;
    }
    return null;
  }

  /**
   * Returns the index vector of this interface table.
   */
  public Vector<Integer> getIndexVector() {
    if (indexVector != null) {
      Vector<Integer> ret = new Vector<Integer>();
      ret.addAll(indexVector);
      return ret;
    }
    return null;
  }

    /**
     * Returns in byte array, the interface info
     * stored by this class
     */
    public byte[] toByteArray() {
	byte[] table = new byte[size()];
	int index = 0;
	// A resolved interface lives in this package and is referenced by its 16-bit relocation
	// address; otherwise it is referenced as external with the high bit set on the package token.
	if (isResolved()) {
	    int addr = resolvedTo.getRelocAddr();
	    table[index++] = (byte) ((addr >> 8) & 0xFF);
	    table[index++] = (byte) (addr & 0xFF);
	} else {
	    // This path needs classIdentifier, which is null for tables built from a class name, so
	    // such tables must be resolved before serializing.
	    JCPackage p = parentClass.getParentPackage();
	    PackageIdentifier pid = classIdentifier.getPackageIdentifier();
	    table[index++] = (byte) (p.getPackageToken(pid) | 0x80);
	    table[index++] = (byte) classIdentifier.getClassToken();
	}
	// The count fits in one byte because MAX_ENTRIES caps the table at 128, and 128 becomes (byte)
	// 0x80.
	table[index++] = (byte) indexVector.size();
	for (Integer i : indexVector) {
	    table[index++] = (byte)i.intValue();
	}
	return table;
    }

  public byte[] remoteInterfaceToByteArray() {
	// Holds only the two-byte interface reference, with no count or method indexes.
	byte[] table = new byte[2];
	int index = 0;
	if (isResolved()) {
	    int addr = resolvedTo.getRelocAddr();
	    table[index++] = (byte) ((addr >> 8) & 0xFF);
	    table[index++] = (byte) (addr & 0xFF);
	} else {
	    JCPackage p = parentClass.getParentPackage();
	    PackageIdentifier pid = classIdentifier.getPackageIdentifier();
	    table[index++] = (byte) (p.getPackageToken(pid) | 0x80);
	    table[index++] = (byte) classIdentifier.getClassToken();
	}
	return table;
    }

  /**
   * Returns the size in bytes of this interface table.
   */
  public int size() {
    // Two reference bytes plus one count byte plus one byte per index, so 5 indexes give 8 bytes.
    return 3 + indexVector.size();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(".interfaceTable ");
    sb.append(classIdentifier != null ? classIdentifier.toString() : className);
    sb.append(" {" + Msg.eol);
    for (Integer i : indexVector) {
      sb.append(Msg.toHexString((byte) i.intValue()) + ";" + Msg.eol);
    }
    sb.append("}");
    return sb.toString();
  }
}
