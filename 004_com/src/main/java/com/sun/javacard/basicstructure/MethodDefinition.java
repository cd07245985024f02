package com.sun.javacard.basicstructure;

public class MethodDefinition {
  /*
   * This is the most fundamental parts of a method definition.
   */
  
  protected /*@ nullable @*/ String method_name;
  protected /*@ nullable @*/ String descriptor;
  protected int access_flags;
  
  protected int token = 0xff;
  
  public static final int ACC_PUBLIC = 0x0001;
  public static final int ACC_PRIVATE = 0x0002;
  public static final int ACC_PROTECTED = 0x0004;
  public static final int ACC_STATIC = 0x0008;
  public static final int ACC_FINAL = 0x0010;
  public static final int ACC_ABSTRACT = 0x0400;
  
  public MethodDefinition() {
    super();
  }
  
  /**
   * Copies another method definition, dropping flag 0x0040.
   * @param other
   */
  public MethodDefinition(/*@ non_null @*/MethodDefinition other) {
    this.token = other.token;
    this.method_name = other.method_name;
    this.descriptor = other.descriptor;
    this.access_flags = other.access_flags;
    // Flag 0x0040 is always cleared on copy, and setAccessFlags clears it the same way.
    this.access_flags = this.access_flags & ~0x0040;
  }
  

  
  /*@ pure @*/public String getMethodName() {
    return method_name;
  }

  public void setMethodName(String method_name) {
    this.method_name = method_name;
  }
  
  /*@ pure @*/public String getMethodDescriptor() {
    return descriptor;
  }
  
  public void setMethodDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }
  
  public int getAccessFlags() {
    return access_flags;
  }
  
  /**
   * Sets the access flags, dropping flag 0x0040.
   * @param otherFlags
   */
  public void setAccessFlags(int otherFlags) {
    // Because of this mask, getAccessFlags never returns bit 0x0040 when the flags came through
    // this setter.
    otherFlags = otherFlags & ~0x0040;
    access_flags = otherFlags;
  }
  
  public int getMethodToken() {
    return token;
  }
  
  /**
   * Returns the method name followed by its descriptor.
   */
  /*@ pure @*/public String getMethodSignature() {
    // A null part prints as "null", e.g. name "foo" with no descriptor gives "foonull".
    return method_name + descriptor;
  }
  
  public void setMethodToken(int token) {
    this.token = token;
  }
  
  /**
   * Sets the method name and descriptor.
   * @param otherSignature
   */
  public void setMethodSignature(String otherSignature) {
    // The split is at the first '(', e.g. "foo(S)V" gives name "foo" and descriptor "(S)V". With
    // no '(', indexOf returns -1 and substring throws.
    int i = otherSignature.indexOf('(');
    method_name = otherSignature.substring(0, i);
    descriptor = otherSignature.substring(i, otherSignature.length());
  }
  
  public boolean isPublic() {
    return (getAccessFlags() & ACC_PUBLIC) != 0;
  }
  
  public boolean isPrivate() {
    return (getAccessFlags() & ACC_PRIVATE) != 0;
  } 
  
  /**
   * True only when none of the public, protected and private bits are set.
   */
  public boolean isDefault() {
    return !isPublic() && !isProtected() && !isPrivate();
  }
  
  public boolean isProtected() {
    return (getAccessFlags() & ACC_PROTECTED) != 0;
  }
  
  public boolean isStatic() {
    return (getAccessFlags() & ACC_STATIC) != 0;
  }
  
  public boolean isFinal() {
    return (getAccessFlags() & ACC_FINAL) != 0;
  }
  
  public boolean isAbstract() {
    return (getAccessFlags() & ACC_ABSTRACT) != 0;
  }
  
  /**
   * Flag indicating if a method is remote or not.
   */
  protected boolean remoteFlag = false;
  
  public boolean isRemote() {
    return remoteFlag;
  }
  
  public void setRemote(boolean remote) {
    this.remoteFlag = remote;
  }
  
  
}
