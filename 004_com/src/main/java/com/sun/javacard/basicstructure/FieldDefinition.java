/*
 * Holds the basic facts about one field: flag bits, name, descriptor, token, an optional int[]
 * constant value and an atype number. The is* queries each test one bit of getAccessFlags, and
 * isReferenceType decides from the first character of the descriptor. The copy constructor clears
 * the synthetic bit 0x1000. It shares the other definition's value array rather than copying it,
 * so a change to the array's elements shows in both objects.
 */
package com.sun.javacard.basicstructure;

 /**
  * This class contains the most fundamental informations about fields.
  */
public class FieldDefinition {
  
  protected int access_flags;
  protected /*@ nullable @*/ String descriptor;
  protected /*@ nullable @*/ String field_name;
  /**
   * Null unless a constant has been stored; JField.resolve fills it with one element for constant
   * fields.
   */
  protected /*@ nullable @*/ int[] value;
  /**
   * 0xff is the starting token until setFieldToken assigns one.
   */
  protected int token = 0xff;
  
  protected int ACC_SYNTHETIC = 0x1000;
  public static final int ACC_PUBLIC = 0x0001;
  public static final int ACC_PROTECTED = 0x0004;
  public static final int ACC_STATIC = 0x0008;
  public static final int ACC_FINAL = 0x0010;
  
  public FieldDefinition() {
    super();
  }

  /**
   * Copies another field definition, dropping its synthetic flag.
   * @param other
   */
  public FieldDefinition(/*@ non_null @*/ FieldDefinition other) {
    this.token = other.token;
    this.field_name = other.field_name;
    this.descriptor = other.descriptor;
    this.access_flags = other.access_flags;
    // e.g. flags 0x1019 become 0x0019: public, static and final stay, synthetic goes.
    this.access_flags = this.access_flags & ~ACC_SYNTHETIC;
    this.value = other.value;
  }
  
  public int getAccessFlags() {
    return access_flags;
  }

  /**
   * Sets the <code>access_flags</code>.
   * 
   * @param access_flags the <code>access_flags</code>
   */
  public void setAccessFlags(int access_flags) {
    this.access_flags = access_flags;
    
    int flags = access_flags;
    flags &= ~ACC_SYNTHETIC;
  }

  public String getFieldDescriptor() {
    return descriptor;
  }

  /**
   * Sets the <code>descriptor</code>.
   * @param descriptor the <code>descriptor</code>
   */
  public void setFieldDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }

  public String getFieldName() {
    return field_name;
  }

  public void setFieldName(String field_name) {
    this.field_name = field_name;
  }

  public /*@ nullable @*/int[] getValue() {
    return value;
  }

  public void setValue(/*@ non_null @*/int[] value) {
    this.value = value;
  }
  
  /*@ pure @*/public int getFieldToken() {
    return token;
  }

  public void setFieldToken(int token) {
    this.token = token;
  }
  
  public boolean isPublic() {
    return (getAccessFlags() & ACC_PUBLIC) != 0;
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
  
  /**
   * Requires the descriptor to be set, since a null descriptor throws here; "[I" and
   * "Ljava/lang/Object;" give true, "I" gives false.
   */
  public boolean isReferenceType() {
    return (getFieldDescriptor().startsWith("[")
            || getFieldDescriptor().startsWith("L"));
  }
  
  private int atype;
  
  public int getAtype() {
    return atype;
  }

  public void setAtype(int atype) {
    this.atype = atype;
  }  
}
