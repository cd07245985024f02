package com.sun.javacard.jcasm;

import java.lang.reflect.Modifier;

/**
 * This is an abstract class that represents a Java Card 
 * class, method or field.
 */
public abstract class Member {
	protected int attributes;
	protected String name;
	protected int line;
	protected int column;
	protected int relocAddr;
	protected boolean relocated;
	
	/**
	 * The constructor for the member. The attributes contains
	 * the access flags as defined in java.lang.reflect.Modifier
	 * but may also contain flags specific to Java Card classfiles.
	 * @see java.lang.reflect.Modifier
	 */
	protected Member (int attributes, String name, int line, int column)
	{
		// Name must not be null; JCMethod parses it as a signature.
		assert (name != null) : "name != null";
		
		this.attributes = attributes;
		this.name = name;
		this.line = line;
		this.column = column;
	}

	/**
  	 * Returns the access flags of this Java Card member. 
  	 */
	public int getAttributes ()
	{
		return attributes;
	}

	/**
  	 * Returns the name of this Java Card member. 
  	 */
	public String getName ()
	{
		return name;
	}

	/**
	 * Set the relocation address for this Java Card member.
	 * @param addr The relocation address.
	 */
	public void relocate (int addr)
	{
		// Once set, relocated stays true; no call clears it.
		relocAddr = addr;
		relocated = true;
	}

	/**
	 * Was this member relocated (whether called earlier)?
	 * @return True if relocated, otherwise false. 
	 */
	public boolean isRelocated ()
	{
		return relocated;
	}
	
	/**
	 * Get the relocation address for this Java Card member.
	 * @return The reloction address for this member or zero
	 * if no address has been assigned.
	 */
	public int getRelocAddr ()
	{
		// Must be relocated first; with assertions off, an unrelocated member returns 0.
		assert relocated : "!relocated";
		
		return relocAddr;
	}

	/**
	 * Get the String representation of the Java Card member
	 * and its attributes.
	 * @return The string representation of the member.
	 */
	public String toString ()
	{
		StringBuffer sb = new StringBuffer ();
	 	sb.append (Modifier.toString (attributes) + " " + name);
	 	return sb.toString ();
	}
}
