/*
 * Collects a ClassMemberInfo for each field of a CAP class descriptor, holding its access flags
 * and the constant pool indices of its name and descriptor, for writing as class-file field
 * entries. Names and descriptors are added to the given pool as a side effect.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.exportfile.EfClass;

import java.util.Enumeration;
import java.util.Hashtable;

public class ClassFieldsTable {
    private ClassDescriptor cdesc;
    private CapProcessor cp;
    /**
     * Keyed by the descriptor's toString, so fields with equal keys collapse into one entry;
     * enumeration follows the Hashtable's order, not descriptor order.
     */
    Hashtable<String, ClassMemberInfo> classFields = new Hashtable();
    
    
    public ClassFieldsTable(ClassConstantPool cpool, ClassDescriptor desc, EfClass class_exp) {
        FieldDescriptor field_desc;
        int totalFields;

        totalFields = desc.fieldCount();


        for(int i = 0; i < totalFields; i++){
            field_desc = desc.fieldDescr(i);            
            String field_name = CAPUtil.getClassFieldName(field_desc, class_exp);
            String field_type = CAPUtil.getFieldDescrStr((short) field_desc.type());
            int name_index = cpool.getUtf8InfoIndex(field_name);
            int descr_index = cpool.getUtf8InfoIndex(field_type);            
            addField(field_desc, name_index, descr_index);
        }

    }
    
    private void addField(FieldDescriptor fieldDesc, int nameIndex, int descriptorIndex){       
        ClassMemberInfo f_info = new ClassMemberInfo();
        // The CAP field flags are copied unchanged, narrowed to short, as the class-file access
        // flags.
        f_info.setAccessFlags((short) fieldDesc.flags());
        f_info.setNameIndex((short) nameIndex);
        f_info.setDescriptorIndex((short) descriptorIndex);

        classFields.put(fieldDesc.toString(), f_info);      
    }
    
    public Enumeration getClassFields(){
        return classFields.elements();
    }
    
    public short getFieldCount() {
        return (short) classFields.size();
    }   
}
