/*
 * Holds the basic facts about one class: its access flag bits, name, superclass name, token,
 * source file name and a remote flag. The is* queries each test one bit of the value returned by
 * getAccessFlags. setAbstract changes a single bit through the same getter and setter, so a
 * subclass that overrides those accessors changes all of them. The copy constructor takes every
 * field except the remote flag, which starts false in the copy.
 */
package com.sun.javacard.basicstructure;

public class ClassDefinition {
/*
 * This is the most fundamental parts of a class definition.
 */
  
  protected int access_flags;
  protected /*@ nullable @*/ String class_name;
  protected /*@ nullable @*/ String super_class_name;
  /**
   * 0xff is the starting token until setClassToken assigns one.
   */
  protected int token = 0xff;
  
  protected /*@ nullable @*/ String source_file_name;
  
  /**
   * Bit masks tested against access_flags; several can be set at once, e.g. 0x0601 is public,
   * interface and abstract.
   */
  public static final int ACC_PUBLIC = 0x0001;
  public static final int ACC_INTERFACE = 0x0200;
  public static final int ACC_ANNOTATION = 0x2000;
  public static final int ACC_FINAL = 0x0010;
  public static final int ACC_ABSTRACT = 0x0400;
 
  public ClassDefinition() {
    super();
  }
  
  /**
   * Copies the basic class information of another definition.
   * @param other
   */
  public ClassDefinition(/*@ non_null @*/ClassDefinition other) {
    token = other.token;
    class_name = other.class_name;
    access_flags = other.access_flags;
    super_class_name = other.super_class_name;
    source_file_name = other.source_file_name;
  }
  
  public String getClassName() {
    return class_name;
  }

  public void setClassName(String class_name) {
    this.class_name = class_name;
  }

  /**
   * Returns null in this class, and setPackageName below stores nothing.
   */
  public /*@ nullable @*/String getPackageName() {
    return null;
  }

  public void setPackageName(String pkgName) {
  }

  public int getAccessFlags() {
    return access_flags;
  }

  public void setAccessFlags(int access_flags) {
    this.access_flags = access_flags;
  }

  public String getSuperClassName() {
    return super_class_name;
  }

  public void setSuperClassName(String super_class_name) {
    this.super_class_name = super_class_name;
  }

  /*@ pure @*/public int getClassToken() {
    return token;
  }

  public void setClassToken(int token) {
    this.token = token;
  }
  
  /**
   * Sets the <code>SourceFile</code> attribute's value.
   * @param sourceFileName  the <code>SourceFile</code> attribute's value
   */
  public void setSourceFileName(String sourceFileName) {
    this.source_file_name= sourceFileName;
  }
  
  public /*@ nullable @*/String getSourceFileName() {
    return source_file_name;
  }
  
  /**
   * e.g. flags 0x0601 & 0x0200 = 0x0200, so this returns true.
   */
  public boolean isInterfaceType() {
    return (getAccessFlags() & ACC_INTERFACE) != 0;
  }
  
  public boolean isPublic() {
    return (getAccessFlags() & ACC_PUBLIC) != 0;
  }
  
  public boolean isFinal() {
    return (getAccessFlags() & ACC_FINAL) != 0;
  }
  
  public boolean isAbstract() {
    return (getAccessFlags() & ACC_ABSTRACT) != 0;
  }
  
  public boolean isAnnotation() {
    return (getAccessFlags() & ACC_ANNOTATION) != 0;
  }
  
  /**
   * Only the ACC_ABSTRACT bit changes; e.g. 0x0401 with false gives 0x0401 & ~0x0400 = 0x0001, and
   * 0x0001 with true gives 0x0401.
   */
  public void setAbstract(boolean b) {
    if(b) {
      //abstract
      this.setAccessFlags(getAccessFlags() | ACC_ABSTRACT);
    } else {
      this.setAccessFlags(getAccessFlags() & ~ACC_ABSTRACT);
    }
  }
  
  /**
   * Flag indicating if a Java class is remote or not.
   */
  protected boolean remoteFlag;
  
  public void setRemote(boolean remote) {
    this.remoteFlag = remote;
  }
  
  public boolean isRemote() {
    return remoteFlag;
  }
  
}
