/*
 * Holds the parts of a class file built from CAP data and serializes them in class-file order:
 * magic, version, constant pool, access flags, this and super class, interfaces, fields, methods
 * and a zero attribute count. Callers set the pool, indices, interfaces and field and method
 * tables through the setters before calling write or print, which read them without checks. print
 * sends the same parts to standard output.
 */
package com.sun.javacard.components.caputils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class ClassFile {
    
    /**
     * Class-file access flag bits that setAccessFlags combines.
     */
    public static  final short CL_FLAG_ACC_PUBLIC     = 0x0001;
    public static final short CL_FLAG_ACC_FINAL      = 0x0010;
    public static final short CL_FLAG_ACC_SUPER      = 0x0020;
    public static final short CL_FLAG_ACC_INTERFACE  = 0x0200;
    public static final short CL_FLAG_ACC_ABSTRACT   = 0x0400;

    
    /**
     * Class-file magic number, written first.
     */
    public static final byte []  MAGIC   = {
        (byte) 0xca,
        (byte) 0xfe,
        (byte) 0xba,
        (byte) 0xbe
    };
    /**
     * Version numbers written into every generated class file; no class-level attributes are ever
     * emitted.
     */
    public static final short minorVersion    = 0;
    public static final short majorVersion    = 50;
    public static final short attributeCount  = 0;
    private ClassConstantPool constantPool;
    public short accessFlags;
    private short thisClass;
    private short superClass;
    /**
     * interfaceCount sizes the interfaces array, whose slots setInterfaceEntry fills in order.
     */
    short interfaceCount;
    short[] interfaces;
    ClassFieldsTable classFields;
    ClassMethodTable classMethods;
    
    private int cpEntryCount = 0;
    private int interfaceEntryCount = 0;
    private int fieldEntryCount = 0;
    private int methodEntryCount = 0;
    private int attributeEntryCount = 0;


    String className;


    public void setClassName(String name){
       className = name;
       
    }
    public void setThisClass(short thisClass){
        this.thisClass = thisClass;
    }
    
    public void setSuperClass(short superClass){
        this.superClass = superClass;
    }
    
    /* maps CAP class flags (public 0x01, final 0x10, interface 0x40, abstract 0x80) to class file flags */
    public void setAccessFlags(int flags){
        // Example: CAP flags 0x11 (public, final) give 0x0031, with ACC_SUPER added because the
        // class is not an interface; CAP flags 0x41 give 0x0201 and no ACC_SUPER.
        short acc_flags = 0;
               
        if((flags & 0x01) == 0x01)
            acc_flags |= ClassFile.CL_FLAG_ACC_PUBLIC;
        if((flags & 0x10) == 0x10)
            acc_flags |= ClassFile.CL_FLAG_ACC_FINAL;
        if((flags & 0x40) == 0x40)
            acc_flags |= ClassFile.CL_FLAG_ACC_INTERFACE;
        if((flags & 0x80) == 0x80)
            acc_flags |= ClassFile.CL_FLAG_ACC_ABSTRACT;
        // ACC_SUPER is set for every class that is not an interface.
        if((flags & 0x40) != 0x40)
                acc_flags |= ClassFile.CL_FLAG_ACC_SUPER;
        
        accessFlags = acc_flags;
    }
    
    public void setConstantPool(ClassConstantPool cp){
        constantPool = cp;
        
       
    }
    
    /**
     * Allocates a new array and must run before setInterfaceEntry; the count is written as given,
     * so any slot never set is written as 0.
     */
    public void setInterfaceCount(short intfcCount){
        interfaceCount = intfcCount;       
        interfaces = new short[interfaceCount];
       
    }
    
    /**
     * Fills the next slot. setInterfaceCount does not reset the position counter, so it counts
     * calls over the object's whole life, and a call beyond the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setInterfaceEntry(short intfcRef){
        interfaces[interfaceEntryCount++] = intfcRef;
    }
    
    public void setMethodTable(ClassMethodTable methodTable){  
        classMethods = methodTable;        
    }
    
    public void setFieldTable(ClassFieldsTable fieldTable){
        classFields = fieldTable;
    }  

    
    
    /**
     * Builds the whole class file in memory and writes it to cf_os in a single call, so a missing
     * part fails with an exception before any byte reaches the stream. cf_os is flushed and closed
     * here, so the caller cannot write to it afterwards.
     */
    public void write(OutputStream cf_os){
        
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        
        /*write the magic*/
        bOs.write(MAGIC, 0, MAGIC.length);  
                
        bOs.write(Util.getShortBytes(minorVersion), 0, 2); 
        
        bOs.write(Util.getShortBytes(majorVersion), 0, 2); 
        
        // Entries are written from index 1 up to the count, matching the pool's 1-based indices;
        // each CPInfo writes its own tag and body.
        short cpEntryCount = constantPool.getConstantPoolEntryCount();
               
        /*constant pool entries' count*/
        bOs.write(Util.getShortBytes((short) (cpEntryCount + 1)), 0, 2); //constant pool count is 1 more than actual count        
        
        CPInfo cpInfo;        
        for(int i = 1; i <= cpEntryCount; i++){            
            cpInfo = constantPool.getConstantPoolEntryAt(i);            
            cpInfo.write(bOs);
        }
        
        /*access flags*/
        bOs.write(Util.getShortBytes(accessFlags), 0, 2);        
        
        /*this class*/
        bOs.write(Util.getShortBytes(thisClass), 0, 2);   
       
        
        /*super class*/
        bOs.write(Util.getShortBytes(superClass), 0, 2);        
 
        
        /*interface count*/
        bOs.write(Util.getShortBytes(interfaceCount), 0, 2);       
        
        /*implemented Interfaces*/
        int i;
        for(i = 0; i < interfaceCount; i++){
          bOs.write(Util.getShortBytes(interfaces[i]), 0, 2); 
        }
        
        /*field info tags*/
        short fieldEntryCount = classFields.getFieldCount();
        
        /*field count*/
        bOs.write(Util.getShortBytes(fieldEntryCount), 0, 2);         
        
        /*write field info*/
        Enumeration fields = classFields.getClassFields();
        ClassMemberInfo f_info;
        
        // Fields are written in the table's enumeration order, which is also the order print
        // shows.
        while(fields.hasMoreElements()){
            f_info = (ClassMemberInfo) fields.nextElement();
            f_info.write(bOs);
        }
        
        /*methods info tags*/
        short methodEntryCount = classMethods.getMethodCount();
        
        /*method count*/
        bOs.write(Util.getShortBytes(methodEntryCount), 0, 2);         
        
        /*write method info*/
        Enumeration methods = classMethods.getClassMethods();
        ClassMemberInfo m_info;
        
        while(methods.hasMoreElements()){
            m_info = (ClassMemberInfo) methods.nextElement();
            m_info.write(bOs);
        }
        
        /*attribute info tags*/
        short attributeEntryCount = 0;
        
       
        /*attributes count*/
        bOs.write(Util.getShortBytes(attributeEntryCount), 0, 2);         
                        
        
        // An I/O failure here is printed to standard output and rethrown as an unchecked exception.
        try{
        // ByteArrayOutputStream.close has no effect, so closing it after taking its bytes changes
        // nothing.
        cf_os.write(bOs.toByteArray());
        bOs.close();
        
        cf_os.flush();
        cf_os.close();
        }catch(Exception ex){
            System.out.println(ex.toString());            
            throw new RuntimeException(ex);
        }
                
    }
    
    /**
     * Prints the same parts as write, for inspection. The constant pool count shown is the actual
     * entry count, without the extra one that write adds, and nothing is written to a stream.
     */
    public void print(){
        /*print the magic*/
        Util.printArray("Magic: ", MAGIC, MAGIC.length);
        byte[] mnr_bytes = Util.getShortBytes(minorVersion);
        Util.printArray("Minor Version: ", mnr_bytes, 2);
        byte[] maj_bytes = Util.getShortBytes(majorVersion);
        Util.printArray("Major Version: ", maj_bytes, 2);
      
        
        short cpEntryCount = constantPool.getConstantPoolEntryCount();
               
        /*constant pool entries' count*/
        byte[] cpCount = Util.getShortBytes(cpEntryCount);
        Util.printArray("Constant Pool Count (" + cpEntryCount + "): ", cpCount , 2);      
        
        System.out.println("************* CONSTANT POOL ENTRIES *************");
        CPInfo cpInfo;        
        for(int i = 1; i <= cpEntryCount; i++){
            System.out.println("Constant Pool Entry Number: " + Integer.toHexString(i));
            cpInfo = constantPool.getConstantPoolEntryAt(i);            
            cpInfo.print();            
        }
        
        System.out.println("********* END OF CONSTANT POOL ENTRIES *********");
        /*access flags*/
        Util.printArray("Access flags: ", Util.getShortBytes(accessFlags), 2);
        
        /*this class*/
        byte[] thisClassref = Util.getShortBytes(thisClass);
        Util.printArray("this_class: ",thisClassref, 2);
       
        
        /*super class*/
        byte[] supr_clas_ref = Util.getShortBytes(superClass);
        Util.printArray("super_class: ", supr_clas_ref, 2);
        
        /*interface count*/        
        byte[] intfcCount = Util.getShortBytes(interfaceCount);
        Util.printArray("Interface Count (" + interfaceCount + "): ", intfcCount, 2);
        
      
        for(int i = 0; i < interfaceCount; i++){
          Util.printArray("Interface Number " + i + ": " , Util.getShortBytes(interfaces[i]), 2);           
        }
        
        System.out.println("********* FIELD INFOs *********");
        /*field info*/
        short fieldEntryCount = classFields.getFieldCount();

        Util.printArray("Field Count (" + fieldEntryCount + "): ", Util.getShortBytes(fieldEntryCount), 2);
    
        /*print field info*/
        int index = 0;
        Enumeration fields = classFields.getClassFields();
        ClassMemberInfo f_info;
        while(fields.hasMoreElements()){
            f_info = (ClassMemberInfo) fields.nextElement();
            f_info.print(index++, "Field");
        }
        
        System.out.println("********* END FIELD INFOs *********");
                
        short methodEntryCount = classMethods.getMethodCount();

        System.out.println("********* METHOD INFOs *********");
        /*method count*/        
        Util.printArray("Method Count (" + methodEntryCount + "): ", Util.getShortBytes(methodEntryCount), 2);   
        
          /*print method info*/
        index = 0;
        Enumeration methods = classMethods.getClassMethods();
        ClassMemberInfo m_info;
        
        while(methods.hasMoreElements()){
            m_info = (ClassMemberInfo) methods.nextElement();
            m_info.print(index++, "Method");
            
        }
        
        System.out.println("********* END METHOD INFOs *********");
        
        System.out.println("********* Attribute INFO *********");
         /*attributes count*/        
        Util.printArray("Attribute Count (" + 0 + "): ", Util.getShortBytes((short) 0), 2); 
        
        
        System.out.println("********* END Attribute INFO *********");
                        
    }
    
    
   
}
