/*
 * Reads one class descriptor in place from the descriptor component and walks between descriptors
 * as a cursor. The fixed header holds one-byte and two-byte fields, followed by interface refs of
 * 2 bytes each, field descriptors of 7 bytes each and method descriptors of 12 bytes each (13 when
 * Cap.extended). In extended mode, next also tracks which package's class list the cursor is in.
 * The lookup helpers scan fields or methods linearly and return null when nothing matches.
 */
package com.sun.javacard.offcardverifier;

public class ClassDescriptor extends Safeptr {
  /**
   * index and currentClassCount are used only in extended mode, where they give the position
   * within, and the size of, the current package's class list.
   */
  int index;
  int currentClassCount;
  int packageIndex;

  /**
  Creates a class descriptor representation.
  @param  source  the buffer that contains this descriptor.
  */
  ClassDescriptor(Safeptr source, int currentClassCount, int index, int packageIndex) {
    super(source);
    this.currentClassCount = currentClassCount;
    this.index = index;
    this.packageIndex = packageIndex;
  }

  public int packageIndex(){
    return this.packageIndex;
  }

  /**
   * Header offsets are token at 0, flags at 1, this-class ref at 2 and interface count at 4, with
   * the field count at 5 and the method count at 7 stored as two-byte values.
   */
  public int token(){
    return this.u1(0);
  }

  public int flags(){
    return this.u1(1);
  }

  public int thisClass(){
    return this.u2(2);
  }

  public int interfaceCount(){
    return this.u1(4);
  }

  public int fieldCount(){
    return this.u2(5);
  }

  public int methodCount(){
    return this.u2(7);
  }

  public int interfaceRef(int n){
    return this.u2(9+n*2);
  }

  /**
  Returns the descriptor of the n-th field.
  */
  public FieldDescriptor fieldDescr(int n){
    // Field descriptors follow the interface refs, so with 2 interfaces field n starts at 13 + 7n.
    return new FieldDescriptor(this.offset(9+this.interfaceCount()*2+n*7));
  }

  public MethodDescriptor methodDescr(int n){
    return new MethodDescriptor(this.offset(9+this.interfaceCount()*2+
                                                                        this.fieldCount()*7+
                                                                n*(Cap.extended ? 13 : 12)));
  }

  // ---------------------------------------------------------------------------

  /**
  Class descriptor length.
  @return class descriptor length.
  */
  int length() {
    // For example, 1 interface, 2 fields and 3 methods in non-extended mode give 9 + 2 + 14 + 36 =
    // 61 bytes.
    return 9 + interfaceCount()*2 + fieldCount()*7 + methodCount()*(Cap.extended ? 13 : 12);
  }

  /**
  Advance to the next class descriptor.
  */
  public void next() {
    this.advance(this.length());
    // In extended mode each package's classes are preceded by a one-byte count, so after the last
    // class of a package the cursor reads that count, steps over it and moves on to the next
    // package.
    if (Cap.extended) {
      index++;
      if (index == currentClassCount) {
         currentClassCount = this.u1(0);
         packageIndex++;
         this.advance(1);
         index = 0;
      }
    }
  }

  int num_exported_static_fields() {
    int num = 0;
    for (int i = 0; i < fieldCount(); i++) {
      FieldDescriptor fdesc = fieldDescr(i);
      // Fields with token 255 are left out, and the rest are counted only if flag 0x8 is set.
      if (fdesc.token() != 255 &&
          (fdesc.flags() & 0x8) != 0)
        num++;
    }
    return num;
  }

  int num_exported_static_methods() {
    int num = 0;
    for (int i = 0; i < methodCount(); i++) {
      MethodDescriptor mdesc = methodDescr(i);
      if (mdesc.token() != 255 &&
          (mdesc.flags() & (0x80 | 0x8)) != 0)
        num++;
    }
    return num;
  }

  public FieldDescriptor getFieldDescriptorForToken(int fieldToken, boolean isStatic) {
    for (int i = 0; i < fieldCount(); i++) {
      FieldDescriptor fd = fieldDescr(i);
      boolean isFieldStatic = (fd.flags() & 0x8) != 0;
      if (fd.token() == fieldToken && isFieldStatic == isStatic) {
        return fd;
      }
    }
    return null;
  }

  public FieldDescriptor getFieldDescriptorForLocation(int location) {
   for(int i = 0; i < fieldCount(); i++) {
      FieldDescriptor fd = fieldDescr(i);
      // Only fields with flag 0x8 set are matched against the location.
      if(!((fd.flags() & 0x8) == 0) && (fd.staticRef() == location)) {
        return fd;
      }
    }
    return null;
  }

  public MethodDescriptor getMethodDescriptorForToken(int methodToken, boolean isStatic, boolean isInit) {
    for (int i = 0; i < methodCount(); i++) {
      MethodDescriptor md = methodDescr(i);
      boolean isMethodStatic = (md.flags() & 0x8) != 0;
      boolean isMethodInit = (md.flags() & 0x80) != 0;
      // Token, flag 0x8 and flag 0x80 must all match, so a token shared by a static and an
      // instance method still finds only one of them.
      if (md.token() == methodToken && isMethodStatic == isStatic && isMethodInit == isInit) {
        return md;
      }
    }
    return null;
  }

  public MethodDescriptor getMethodDescriptorForLocation(int methodLocation) {
    for (int i = 0; i < methodCount(); i++) {
      MethodDescriptor md = methodDescr(i);
      if (md.methodOffset() == methodLocation)
        return md;
    }
    return null;
  }

  /**
   * The single descriptor object is advanced in place with next, so the object returned is that
   * same cursor positioned at the matching class.
   */
  public static ClassDescriptor getClassDescForMethodLoc(int methodLocation) {
    int classCount = Cap.descriptorComp.classCount();
    ClassDescriptor cdesc = Cap.descriptorComp.firstClassDescriptor();
    for (int i= 0; i < classCount; i++) {
      MethodDescriptor md = cdesc.getMethodDescriptorForLocation(methodLocation);
      if (md != null)
        return cdesc;
      cdesc.next();
    }
    return null;
  }

  public static ClassDescriptor getClassDescForFieldLoc(int FieldLocation) {
    int classCount = Cap.descriptorComp.classCount();
    ClassDescriptor cdesc = Cap.descriptorComp.firstClassDescriptor();
    for(int i = 0; i < classCount; i++) {
       FieldDescriptor fd = cdesc.getFieldDescriptorForLocation(FieldLocation);
       if(fd != null)
        return cdesc;
      cdesc.next();
    }
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }


}
