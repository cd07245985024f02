/*
 * Describes a reference to a static field, passing kind 5 to Info. It is built either from a name
 * and descriptor or from a class token and a field token. toByteArray takes the encoding from Info
 * and rewrites bytes 1 to 3 depending on whether the reference stays inside the package.
 */
package com.sun.javacard.jcasm;

public class StaticFieldRefInfo extends Info {
    protected int staticFieldToken;
    
    
    public StaticFieldRefInfo(PackageIdentifier packageId,
                              String name,  String desc) {
        super(5, packageId, name, desc);
    }
    

    public StaticFieldRefInfo(PackageIdentifier packageId,
							  int classToken, int staticFieldToken, String descriptor) {
        super(5, packageId, classToken, descriptor);
		this.staticFieldToken = staticFieldToken;
    }
	
    public int getStaticFieldToken() 
    {
        return staticFieldToken;
    }
	
    /** Write itself in component format. */
    public byte[] toByteArray(JCPackage p) {
        byte array[] = super.toByteArray(p);
		// For an internal reference, bytes 2 and 3 hold the relocation address high byte first;
		// for example 0x1234 gives 0x12 and 0x34.
		if (isPackageInternal())
		{
			array[1] = 0;
                        array[2] = (byte)((resolvedTo.getRelocAddr()>>8)&0xff);
                        array[3] = (byte)((resolvedTo.getRelocAddr()>>0)&0xff);
		}
		else
		{
			// OR'ed with 0x80 to distinguish from a 0 (internal)
			array[1] = (byte)p.getPackageToken(packageIdentifier);
			// A package token of 2, for example, becomes 0x82.
			array[1] |= 0x80;
            // Each token keeps only its low eight bits.
            array[2] = (byte)(classToken);
            array[3] = (byte)staticFieldToken;
		}
        return array;
    }
    
    /**
     * A string representation.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // A field token of 10, for example, appends ".a".
        sb.append("." + Integer.toHexString(staticFieldToken));
        return sb.toString();
    }
}
