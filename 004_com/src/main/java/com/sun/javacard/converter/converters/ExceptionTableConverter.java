/*
 * Converts a Java method's exception table into Java Card exception records. It reads the method's
 * code attribute records and sorts them by handler address. Each record's start, end and handler
 * addresses are then mapped to the labels of the instructions at those addresses, and its catch
 * type is added to the Java Card constant pool as a class reference. Labels are read from the
 * method converter's linked instruction containers, so they must already be set before convert
 * runs.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JExceptionRecord;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantPool;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExceptionTableConverter {
    private MethodConverter method_converter;
    
    
    // implements all needed methods to sort the exception records by their
    // handler pc.        
    private static final class _CalcHandlerPC implements Serializable,
                                                      Comparator<JExceptionRecord> {
        private static final long serialVersionUID = 8398115701700591844L;
        @Override
        public int compare(JExceptionRecord o1, JExceptionRecord o2) {
            // Returns the difference of the two handler addresses. For handler pcs 12 and 30 this
            // gives -18, so the record with handler 12 sorts first.
            return (o1.getHandlerPc() - o2.getHandlerPc());
        }        
    }
        
     
    public ExceptionTableConverter(MethodConverter method_converter) {
        this.method_converter = method_converter;
    }

    public JcException[] convert() {
        JMethod java_method = method_converter.getJavaMethod();
        JCodeAttr code_attr = java_method.getCodeAttr();
        // A method with no code attribute or no code gets an empty table instead of an error.
        if(code_attr == null) {
            return new JcException[0];
        }
        if(java_method.getCode() == null) {
            return new JcException[0];
        }
        JExceptionRecord[] j_exceptions = code_attr.getExceptions();
        JcConstantPool jc_cp = method_converter.getJcConstantPool();
        JcException[] jc_exceptions = new JcException[j_exceptions.length];        
        // sort exceptions by their handler pc        
        List<JExceptionRecord> l = Arrays.asList(j_exceptions);
        // Arrays.asList is backed by j_exceptions, so this sort reorders that array in place.
        // Records with equal handler pcs keep their relative order because Collections.sort is
        // stable.
        Collections.sort(l, new _CalcHandlerPC() );
        j_exceptions = l.toArray(new JExceptionRecord[0]);

        for(int i=0; i<jc_exceptions.length; i++) {
            int start_pc = j_exceptions[i].getStartPc();
            int start_label = getLabel(start_pc);
            int end_pc = j_exceptions[i].getEndPc();
            // The end pc is resolved like the other two addresses, so it must also be the address
            // of a known instruction, or getLabel throws.
            int end_label = getLabel(end_pc);
            int handler_pc = j_exceptions[i].getHandlerPc();
            int handler_label = getLabel(handler_pc);
            String catch_type_class = j_exceptions[i].getCatchTypeClass();
            JcConstantClassRef catch_type_classref = jc_cp.addConstantClassRef(catch_type_class);
            
            jc_exceptions[i] = new JcException(start_label, end_label,
                                                   handler_label,
                                                   catch_type_classref);
        }
        return jc_exceptions;
    }

    /**
     * Walks the instruction list from its head to find the instruction whose pc matches. It throws
     * ConverterInternalError when no instruction starts at that pc, or when the matching
     * instruction still has label -1.
     */
    private int getLabel(int pc) {
        InstrContainer cur_instr_container = method_converter.getInstrContainers();
        while(cur_instr_container != null) {
            if(cur_instr_container.getJInstr().getPC() == pc) {
                int label = cur_instr_container.getLabel();
                if(label == -1) {
                    throw new ConverterInternalError();
                }
                return label;
            }
            cur_instr_container = cur_instr_container.getNextInstrContainer();
        }
        throw new ConverterInternalError();
    }

}
