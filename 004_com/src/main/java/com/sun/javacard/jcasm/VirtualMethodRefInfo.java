/*
 * Builds the constant-pool entry for an instance method reference. It passes tag 3 to Info and
 * then patches bytes 1 to 3 of the inherited encoding in toByteArray.
 */
package com.sun.javacard.jcasm;

/**
  * Constant pool item for instance method declared in this package.
  */
public class VirtualMethodRefInfo
  extends Info
{
  protected int virtualMethodToken;

  public VirtualMethodRefInfo(PackageIdentifier pi, String sig)
  {
    // The descriptor passed up is the signature from its last '(' onward, so "foo(S)V" gives
    // "(S)V".
    super(3, pi,
    sig, sig.substring(sig.lastIndexOf('(')));
  }

  public VirtualMethodRefInfo(PackageIdentifier pi, int pt, int vt, String sig)
  {
    super(3, pi, pt, sig);
    virtualMethodToken = vt;
  }

  public int getVirtualMethodToken()
  {
    return virtualMethodToken;
  }

  public byte[] toByteArray(JCPackage jcp)
  {
    byte[] item = super.toByteArray(jcp);
    // Internal references write the declaring class's 16-bit relocation address big-endian into
    // bytes 1 and 2 and the method token into byte 3. Other references use the package token,
    // class token and virtual token instead.
    if (isPackageInternal())
    {
      JCMethod m = (JCMethod)resolvedTo;
      JCClass jcc = m.getParentClass();
      int relocAddr = jcc.getRelocAddr();
      item[1] = (byte)((relocAddr >> 8) & 0xff);
      item[2] = (byte)((relocAddr) & 0xff);
      // store virtual method token for internal method call
      int methToken = m.getMethodIdentifier().getMethodToken();
      item[3] = (byte)methToken;
    }
    else
    {
    item[1] = (byte)(jcp.getPackageToken(packageIdentifier));
    // Sets the high bit of the package-token byte, so token 2 becomes 0x82.
    item[1] |= 0x80;
    item[2] = (byte)classToken;
    item[3] = (byte)virtualMethodToken;
    }
    return item;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append('.').append(Integer.toHexString(virtualMethodToken));
    return sb.toString();
  }

} // VirtualMethodRefInfo
