/*
 * Describes a reference to a static method, passing kind 6 to Info. It is built from a signature
 * or from class and method tokens, and it encodes itself the same way as the static field
 * reference. The difference is that an internal target that is a JCMethod also stores its block
 * index.
 */
package com.sun.javacard.jcasm;

public class StaticMethodRefInfo extends Info {
    protected int staticMethodToken;
    
    
    public StaticMethodRefInfo(PackageIdentifier packageId,
                              String signature)
	{
        // The descriptor is the signature from its last '(' onward, so "foo(I)V" gives "(I)V". A
        // signature with no '(' makes substring(-1) throw StringIndexOutOfBoundsException.
        super(6, packageId, signature, signature.substring(signature.lastIndexOf('(')));
    }
	
    public StaticMethodRefInfo(PackageIdentifier packageId,
							  int classToken, int staticMethodToken, String descriptor) 
	{
        super(6, packageId, classToken, descriptor);
		this.staticMethodToken = staticMethodToken;
    }
	
    public int getStaticMethodToken() 
    {
        return staticMethodToken;
    }
	
    /** Write itself in component format. */
    public byte[] toByteArray(JCPackage p) {
        byte array[] = super.toByteArray(p);
		if (isPackageInternal())
		{
			int offset = resolvedTo.getRelocAddr();
			if (resolvedTo instanceof JCMethod) 
			{
				// Only the low eight bits of the block index are kept.
				array[1] = (byte) ((JCMethod) resolvedTo).getBlockIndex();
			}
			else 
			{
				// Targets that are not JCMethod instances get zero here, as static field
				// references always do.
				array[1] = 0;
			}
			array[2] = (byte)((offset>>8)&0xff);
			array[3] = (byte)((offset>>0)&0xff);
		}
		else
		{
			// OR'ed with 0x80 to distinguish from a 0 (internal)
			array[1] = (byte)p.getPackageToken(packageIdentifier);
			array[1] |= 0x80;
            array[2] = (byte)(classToken);
            // The class and method tokens are each cut to one byte.
            array[3] = (byte)staticMethodToken;
		}
        return array;
    }
    
    /**
     * A string representation.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // The method token is printed in hex after a dot.
        sb.append("." + Integer.toHexString(staticMethodToken));
        return sb.toString();
    }
}
