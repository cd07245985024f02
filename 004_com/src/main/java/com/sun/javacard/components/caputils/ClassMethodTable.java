/*
 * Builds the method table of a class file from a CAP class descriptor. For each method descriptor,
 * the constructor resolves a name and a descriptor string, interns both as Utf8 constant-pool
 * entries, and stores a ClassMemberInfo with translated flags and a Code attribute. It then
 * synthesizes a static initializer whose bytecode stores the initial values that the CAP static
 * field component records for static fields. This initializer is added only when at least one such
 * field exists. Entries are kept in a hashtable, so enumeration order follows the hashtable rather
 * than declaration order.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.components.caputils.instructions.Instruction;
import com.sun.javacard.components.caputils.instructions.JCConstInstr;
import com.sun.javacard.components.caputils.instructions.JCControlInstr;
import com.sun.javacard.components.caputils.instructions.JCFieldAccessInstr;
import com.sun.javacard.components.caputils.instructions.JCObjectInstr;
import com.sun.javacard.components.caputils.instructions.JCPushInstr;
import com.sun.javacard.components.caputils.instructions.JCStackInstr;
import com.sun.javacard.components.caputils.instructions.JCStoreInstr;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.InitializedArray;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.Safeptr;
import com.sun.javacard.offcardverifier.exportfile.EfClass;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassMethodTable {

  /* Class Methods flags */
  public static final int ACC_PUBLIC = 0x0001; /* access flag */
  public static final int ACC_PRIVATE = 0x0002; /* access flag */
  public static final int ACC_PROTECTED = 0x0004; /* access flag */
  public static final int ACC_STATIC = 0x0008; /* access flag */
  public static final int ACC_FINAL = 0x0010; /* access flag */
  public static final int ACC_SYNCHRONIZED = 0x0020; /* access flag */
  public static final int ACC_NATIVE = 0x0100; /* method flag */
  public static final int ACC_ABSTRACT = 0x0400; /* access flag */
  public static final int ACC_STRICT = 0x0800; /* method flag */
  
  private ClassConstantPool constantPool;
  private ClassDescriptor cdesc;
  /**
   * Keyed by mdesc.toString(), or "<clinit>()" for the synthesized initializer. A later method
   * with an equal key replaces the earlier entry, and getMethodCount counts keys, not descriptors.
   */
  Hashtable<String,ClassMemberInfo> classMethods;

  public ClassMethodTable(ClassConstantPool cp, ClassDescriptor cd, EfClass eclass) {
    this.cdesc = cd;
    this.constantPool = cp;
    classMethods = new Hashtable<String,ClassMemberInfo>();
   
    int mindex, mcount;
   
    mcount = cdesc.methodCount();


    for (mindex = 0; mindex < mcount; mindex++) {

      MethodDescriptor mdesc;
      mdesc = cdesc.methodDescr(mindex);

      int flags = mdesc.flags();
      // The CAP 0x08 and 0x80 bits are passed as the static and init cases when choosing the
      // class-file method name.
      boolean isStatic = (flags & 0x08) != 0;
      boolean isInit = (flags & 0x80) != 0;
      String classMethodName = CAPUtil.getClassMethodName(mdesc, isStatic, isInit, eclass);

      String descriptorString = CAPUtil.getMethodDescriptorString(mdesc.type());
      addMethod(mdesc, cp.getUtf8InfoIndex(classMethodName), cp.getUtf8InfoIndex(descriptorString));
    }
  
    // Runs after all declared methods are added. It contributes an entry only if some static field
    // has a recorded initial value.
    createCLInitMethod(eclass);
  }

 /**
  * Both indices are narrowed to short, keeping only their low 16 bits.
  */
 public void addMethod(MethodDescriptor mdesc, int nameIndex, int descriptorIndex){

    ClassMemberInfo methodInfo = new ClassMemberInfo();
    methodInfo.setAccessFlags(getMethodFlags((short)mdesc.flags()));
    methodInfo.setNameIndex ((short)nameIndex);
    methodInfo.setDescriptorIndex((short)descriptorIndex);
    createMethodAttributes(mdesc, methodInfo);
    classMethods.put(mdesc.toString(), methodInfo);
  }

  // To Find access flags of each method from CAP and translate it to CC flags.

  private short getMethodFlags(short descFlags) {
    // CAP bits 0x01 to 0x10 map to the equal class-file values, CAP 0x40 maps to ACC_ABSTRACT, and
    // every other bit is dropped. For example, CAP 0x49 becomes 0x0409 (public, static, abstract).
    short flags = 0;
    if ((descFlags & 0x01) == 0x01) {
      flags |= ACC_PUBLIC;
    }
    if ((descFlags & 0x02) == 0x02) {
      flags |= ACC_PRIVATE;
    }
    if ((descFlags & 0x04) == 0x04) {
      flags |= ACC_PROTECTED;
    }
    if ((descFlags & 0x08) == 0x08) {
      flags |= ACC_STATIC;
    }
    if ((descFlags & 0x10) == 0x10) {
      flags |= ACC_FINAL;
    }
    if ((descFlags & 0x40) == 0x40) {
      flags |= ACC_ABSTRACT;
    }
    return flags;
  }

  /**
   * Only non-abstract methods get a Code attribute built from their CAP bytecode. The 0x40 test is
   * the same bit that getMethodFlags maps to ACC_ABSTRACT.
   */
  private void createMethodAttributes(MethodDescriptor mdesc, ClassMemberInfo minfo) {

    // Abstract methods have no code.
    if ((mdesc.flags() & 0x40) == 0x40) {
      return;
    }

    CodeAttribute cattr = new CodeAttribute(constantPool, mdesc);

    minfo.addAttribute(cattr);
    ExceptionsAttribute exattr = new ExceptionsAttribute(constantPool, mdesc);
    if (exattr.getExceptionsCount() > 0) {
    }

  }

  /**
   * For each static field (flag 0x08) with a recorded initial value, emits instructions that leave
   * the value on the stack and store it with opcode 179 (putstatic) into the field's pool entry.
   * The sequence ends with 177 (return).
   */
  private void createCLInitMethod(EfClass eclass) {
    String clsName = CAPUtil.getRefName(cdesc.thisClass());
    Vector<Instruction> byteCodeVector = new Vector<Instruction>();
    boolean staticFields = false;
    int maxStack = 0;
    int fc = cdesc.fieldCount();
    for (int i = 0; i < fc; i++) {
      FieldDescriptor fd = cdesc.fieldDescr(i);
      String name = CAPUtil.getClassFieldName(fd, eclass);
      String descriptor = CAPUtil.getFieldDescrStr((short)fd.type());  
      if((fd.flags() & 0x08)== 0x08){
        if(Cap.staticFieldComp.isStaticFieldInitialized(fd)){
          staticFields = true;
          // 9 is the class-file CONSTANT_Fieldref tag, so the index names this class's field for
          // putstatic.
          int index = constantPool.getCPEntryIndexForClassMember(clsName, name, descriptor, 9);
          fd.staticRef();
          // Type bit 0x8000 selects the primitive path; any other type is handled as an
          // initialized array.
          if ((fd.type() & 0x8000) == 0x8000){


            // A primitive store needs one stack slot, so maxStack rises from 0 to 1. It stays at 4
            // once any array has been seen, because 4 is not below 4.
            maxStack = (maxStack < 4) ? 1 : maxStack;
            int val = Cap.staticFieldComp.getPrimitiveFieldValue(fd);     
            getPrimitiveInitInstrs(index, val, byteCodeVector);
          }
          else {

            // An element store peaks at four slots: the array reference, its dup, the index and
            // the value.
            maxStack = 4;
            InitializedArray values = Cap.staticFieldComp.getArrayInitValues(fd.staticRef());
            Safeptr valPtr = values.values();

            // Byte and boolean elements are read one byte each and sign-extended, so a raw 0xFF
            // becomes -1. Both use bastore (84), with newarray type 4 for boolean and 8 for byte.
            if("[Z".equals(descriptor) || "[B".equals(descriptor)){
              int[] vals = new int[values.count()];
              for (int j = 0; j < vals.length; j++){
                vals[j] = (byte) valPtr.u1(j);
              }
              getArrayInitInstrs(index, vals, (descriptor.equals("[Z")) ? 4 : 8, 84, byteCodeVector);
            }
            else if("[S".equals(descriptor)){
              // values.count() is treated as a byte count. For example, 6 bytes give 3 shorts read
              // at byte offsets 0, 2 and 4. These use newarray type 9 and sastore (86).
              int vals[] = new int[values.count()/2];
              for (int j = 0; j < vals.length; j++){
                vals[j] = (short) valPtr.u2(j*2);   
              }

              getArrayInitInstrs(index, vals, 9, 86, byteCodeVector);
            }
            else if("[I".equals(descriptor)){
              // Each int takes 4 bytes and is read signed; these use newarray type 10 and iastore
              // (79). Other array descriptors emit no instructions, although staticFields is
              // already set.
              int vals[] = new int[values.count()/4];
              for (int j = 0; j < vals.length; j++){
                vals[j] = valPtr.s4(j*4);
              }

              getArrayInitInstrs(index, vals, 10, 79, byteCodeVector);
            }

          }
        }
      }

    }

    // Set only when at least one static field was handled above.
    if(staticFields){
      JCControlInstr ret = new JCControlInstr(177, null);
      byteCodeVector.add(ret);
      ClassMemberInfo mInfo = new ClassMemberInfo();
      mInfo.setAccessFlags((short) 0x0008);

      int nameIdx = constantPool.getUtf8InfoIndex("<clinit>");
      mInfo.setNameIndex((short)nameIdx);
      int descIdx = constantPool.getUtf8InfoIndex("()V");
      mInfo.setDescriptorIndex((short)descIdx);

      // maxLocals is 0 because the initializer is static and takes no arguments.
      CodeAttribute attr = new CodeAttribute(byteCodeVector, maxStack, 0, constantPool);
      mInfo.addAttribute(attr);
      // Add the clInit method to the class method table.
      this.classMethods.put("<clinit>()", mInfo);
    }
  }

  /**
   * Leaves the value on the stack, then putstatic consumes it into the field.
   */
  private void getPrimitiveInitInstrs(int index, int val, Vector<Instruction> byteCodeVector) {

    pushValueOnStack(val, byteCodeVector);

    JCFieldAccessInstr put = new JCFieldAccessInstr(179, index);
    byteCodeVector.add(put);
  }

    private void getArrayInitInstrs(int index, int vals[], int atype, int opcode, 
                                                     Vector<Instruction> byteCodeVector) {

    // Example for a byte array {7}: push 1, newarray 8, dup, push 0, push 7, bastore, putstatic.
    // The dup keeps the array reference on the stack for the next element and for the final
    // putstatic.
    pushValueOnStack(vals.length, byteCodeVector);

    JCObjectInstr array = new JCObjectInstr(atype);
    byteCodeVector.add(array);

    for (int i = 0; i < vals.length; i++) {
      JCStackInstr dup = new JCStackInstr(89);
      byteCodeVector.add(dup);

      pushValueOnStack(i, byteCodeVector);

      pushValueOnStack(vals[i], byteCodeVector);

      JCStoreInstr sInstr = new JCStoreInstr(opcode);
      byteCodeVector.add(sInstr);
    }

    JCFieldAccessInstr put = new JCFieldAccessInstr(179, index);
    byteCodeVector.add(put);

  }

  private void pushValueOnStack(int val, Vector<Instruction> byteCodeVector) {

    // Values from -1 to 5 use JCConstInstr. Any other value goes through JCPushInstr, which also
    // receives the constant pool.
    if ((val >= -1) && (val <= 5)) {
      JCConstInstr constInstr = new JCConstInstr(val);
      byteCodeVector.add(constInstr);
    } else {
      JCPushInstr push = new JCPushInstr(val, constantPool);
      byteCodeVector.add(push);
    }

  }

  
  public Enumeration getClassMethods(){ 
    return this.classMethods.elements();
  }
  
  /**
   * Narrowed to short; includes the synthesized initializer when one was added.
   */
  public short getMethodCount(){ 
    return (short)this.classMethods.size();
  }

}
