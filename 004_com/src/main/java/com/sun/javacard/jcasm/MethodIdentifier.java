/*
 * Names a Java Card method by class identifier, method token and static flag, with value equality
 * and a matching hash.
 */
package com.sun.javacard.jcasm;

public class MethodIdentifier {
	protected ClassIdentifier classIdentifier;
	protected int methodToken;
	protected boolean isStatic;
	
	public MethodIdentifier (ClassIdentifier classId, int methodToken, boolean isStatic)
	{
		this.classIdentifier = classId;
		this.methodToken = methodToken;
		this.isStatic = isStatic;
	}
	
	public ClassIdentifier getClassIdentifier ()
	{
		return classIdentifier;
	}
	
	public int getMethodToken ()
	{
		return methodToken;
	}

	public boolean equals (Object object)
	{
		// instanceof is false for null, so equals(null) returns false.
		if (!(object instanceof MethodIdentifier))
			return false;
		
		MethodIdentifier mid = (MethodIdentifier) object;
		
		// a static and a non-static method with the same class
		// identifier and method token are different methods.
		if (classIdentifier.equals (mid.classIdentifier) &&
		(mid.methodToken == methodToken) && (mid.isStatic == isStatic))
			return true;
		
		return false;
	}
	
	public int hashCode ()
	{
		// isStatic is left out, so static and non-static methods with equal class identifier and
		// token share a hash but stay unequal.
		return classIdentifier.hashCode () + methodToken;
	}
	
	public String toString ()
	{
		return classIdentifier + " " + methodToken;
	}
}
