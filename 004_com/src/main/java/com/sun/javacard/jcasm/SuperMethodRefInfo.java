package com.sun.javacard.jcasm;

/**
  * Constant pool item for super class instance method.
  */
public class SuperMethodRefInfo
  extends Info
{
  /**
    * Class in which this method is defined.
    */
  protected JCClass theClass = null;

  /**
    * Index of this entry into the (super) virtual method table.
    */
  protected int superMethodToken;

  public SuperMethodRefInfo(PackageIdentifier pi, String signature)
  {
    // The descriptor is the text from the last '(' on, so for "foo(I)V" it is "(I)V"; a signature
    // without '(' makes substring throw.
    super(4, pi,
          signature,
          signature.substring(signature.lastIndexOf('(')));
  }

  public void resolve(JCClass c, int tk)
  {
    theClass = c;
    superMethodToken = tk;
  }

  /**
   * Bytes 1-2 hold the defining class's relocation address, high byte first, and byte 3 the method
   * token truncated to 8 bits.
   */
  public byte[] toByteArray(JCPackage jcp)
  {
    byte[] item = super.toByteArray(jcp);
    JCMethod m = (JCMethod)resolvedTo;
    if (m != null)
    {
      JCClass jcc = m.getParentClass();
      int relocAddr = jcc.getRelocAddr();
      item[1] = (byte)(relocAddr >> 8);
      item[2] = (byte)relocAddr;
      int methToken = m.getMethodIdentifier().getMethodToken();
      item[3] = (byte)methToken;
    }
    else
    {
      // Without a resolved method, resolve(JCClass, int) must have been called, or theClass is
      // null here.
      int relocAddr = theClass.getRelocAddr();
      item[1] = (byte)(relocAddr >> 8);
      item[2] = (byte)relocAddr;
      item[3] = (byte)superMethodToken;
    }

    return item;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    return sb.toString();
  }

} // SuperMethodRefInfo
