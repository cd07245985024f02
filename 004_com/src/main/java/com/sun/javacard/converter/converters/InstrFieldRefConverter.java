/*
 * Translates Java field-access bytecodes (getstatic, getfield, putstatic, putfield) into Java Card
 * field-reference instructions. convert first works out which class declares the field, walking
 * superclasses among the package's own class files or through export files. It then picks the Java
 * Card opcode from bc_conversion_table by access kind and field type, and adds a static or
 * instance field reference to the Java Card constant pool. For a getstatic of a final
 * non-reference field, determineInLine and loadConstant replace the access with a constant push.
 * Every path updates the shared operand_stack to mirror the Java stack effect, and int fields need
 * int support and set the package's int flag.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.instructions.JInstrFieldRef;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.constants.JcConstantInstanceFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantStaticFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrIntValue;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstrShortValue;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;


/**
 * Converts field reference instruction like <code>getfield_b</code> or
 * <code>putstatic_s</code>.
 **/

class InstrFieldRefConverter extends InstructionConverter
{

    // Rows: Java opcode, then Java Card opcodes for reference, byte,
    // int and short fields.
    private int[][] bc_conversion_table = {
                {180, 169, 170, 172, 171},
                {181, 177, 178, 180, 179},
                {178, 123, 124, 126, 125},
                {179, 127, 128, 130, 129}
    };
    
    // data types
    private static final byte TYPE_REFERENCE = 1;
    private static final byte TYPE_BYTE      = 2;
    private static final byte TYPE_INT       = 3;
    private static final byte TYPE_SHORT     = 4;

    /**
     * Constructor
     **/
    public InstrFieldRefConverter(InstrContainer instr_container,
                                  MethodConverter method_converter)
    {
        super(instr_container, method_converter);
    }

    /**
     * Returns converted instruction.
     **/
    public JcInstruction convert() throws Exception
    {
        // The field type comes from the descriptor and is used twice: to choose the opcode column
        // and as the type pushed on operand_stack for reads.
        JInstrFieldRef java_instr = (JInstrFieldRef)this.java_instr;
        int opcode = java_instr.getOpcode();
        String classname  = java_instr.getClassName();
        String fieldname  = java_instr.getFieldName();
        String descriptor = java_instr.getDescriptor();
        int type = DataType.getType(descriptor);
        
        String package_name =
            method_converter.getPackageConverter().getJavaPackage().getPackageName();
        String current_classname = method_converter.getClassName();

        // The package's own class files are searched only when the instruction names the class
        // being converted; the field must match by both name and descriptor.
        if (classname.equals(current_classname)) {
            // Java classname refer to current package
            JField field = method_converter.getPackageConverter().getJavaPackage().
                getClass(classname).getField(fieldname, descriptor); 
            if (field == null) {
                // Consider to check the field inside class hierarchy
                String super_classname = current_classname;
                // Each step replaces super_classname with its superclass and fetches that class
                // from the Java package. The loop ends when getClass returns null, leaving
                // classname unchanged, or when a superclass declares the field, in which case the
                // reference is retargeted to that class.
                while (true) {
                    super_classname = method_converter.getPackageConverter().getJavaPackage().
                        getClass(super_classname).getSuperClassName();
                    JClassFile super_class =
                        method_converter.getPackageConverter().getJavaPackage().
                        getClass(super_classname);
                    if (super_class == null) {
                        break;
                    }
                    if (super_class.getField(fieldname, descriptor) != null) {
                        classname = super_classname;
                        break;
                    }
                }
            } 
        }

        // classname may already have been retargeted above, so a field inherited from another
        // package's class is resolved here against that package.
        if (!Names.getPackageName(classname).equals(package_name)) {
            // Java classname refer to another package
            ExportFileManager exp_mngr =
                method_converter.getPackageConverter().getExportFileManager();
            EfField field = exp_mngr.getField(classname, fieldname, descriptor);
            // When the named class does not declare the field, its export-file superclass names
            // are tried in order and the first that declares it becomes the owner. If the class is
            // absent from the export files, classname is left as is.
            if (field == null) {
                EfClass clazz = exp_mngr.getClass(classname);
                if (clazz != null) {
                    String[] super_classnames = clazz.getSuperClassNames();
                    for (int i = 0; i < super_classnames.length; i++) {
                        field = exp_mngr.getField(super_classnames[i], fieldname, descriptor);
                        if (field != null) {
                            classname = super_classnames[i];
                            break;
                        }
                    }
                }
            }
        }
        
        // Each branch builds the instruction and adjusts operand_stack to match the Java stack
        // effect; an opcode outside these four is an internal error.
        switch (opcode) {
        case 178: // getstatic
            // optimization
            if (determineInLine(classname, fieldname, descriptor)) {
                return jc_instr;
            }

            int jc_opcode =
                determineJcOpcode(opcode, type, classname, fieldname);
            // The static field reference is added under the resolved owner class, which may be a
            // superclass of the one named in the Java instruction.
            JcConstantStaticFieldRef static_field_ref =
                method_converter.getJcConstantPool().
                addConstantStaticFieldRef(classname, fieldname, descriptor);
            jc_instr =
                new JcInstrFieldRef(jc_opcode, static_field_ref);
            operand_stack.push(type, instr_container);
            return jc_instr;
        case 180: // getfield
            // getfield consumes the object reference and then pushes the field's value type.
            operand_stack.pop();
            jc_opcode =
                determineJcOpcode(opcode, type, classname, fieldname);
            JcConstantInstanceFieldRef instance_field_ref =
                method_converter.getJcConstantPool().
                addConstantInstanceFieldRef(classname, fieldname, descriptor);
            jc_instr =
                new JcInstrFieldRef(jc_opcode, instance_field_ref);
            ((JcInstrFieldRef)jc_instr).setWideInstr(true);
            operand_stack.push(type, instr_container);
            return jc_instr;
        case 179: // putstatic
            // Must run before the value is popped, because it inspects the stack entry.
            checkTypeCompatibility(type);
            // The popped value's size is kept so the check below can tell whether a two-word value
            // is being stored.
            int size_in_words = operand_stack.pop().getSizeInWords();
            jc_opcode =
                determineJcOpcode(opcode, type, classname, fieldname);
            static_field_ref =
                method_converter.getJcConstantPool().
                addConstantStaticFieldRef(classname, fieldname, descriptor);
            jc_instr =
                new JcInstrFieldRef(jc_opcode, static_field_ref);
            // A two-word value stored into a field whose type is not int raises I2SException
            // carrying the already-built instruction, instead of returning it.
            if ((size_in_words == 2) && (type != TYPE_INT)) {
                throw new I2SException(jc_instr);
            }
            return jc_instr;
        case 181: // putfield
            checkTypeCompatibility(type);
            size_in_words = operand_stack.pop().getSizeInWords();
            // putfield pops twice: first the value on top, then the object reference beneath it.
            operand_stack.pop();
            jc_opcode =
                determineJcOpcode(opcode, type, classname, fieldname);
            instance_field_ref =
                method_converter.getJcConstantPool().
                addConstantInstanceFieldRef(classname, fieldname, descriptor);
            jc_instr =
                new JcInstrFieldRef(jc_opcode, instance_field_ref);
            ((JcInstrFieldRef)jc_instr).setWideInstr(true);
            if ((size_in_words == 2) && (type != TYPE_INT)) {
                throw new I2SException(jc_instr);
            }
            return jc_instr;
        }
        throw new ConverterInternalError();
    }

    /**
     * Check whether the type of value on the stack is compatible to
     * the type of the field.
     **/
    private void checkTypeCompatibility(int field_type)
    {
        // The check only matters for int fields: when the entry returned by peek(1) is not of the
        // int type, rollBack is called on it. Other field types leave the stack untouched.
        OperandStackEntry dummy = operand_stack.peek(1);
        if (field_type == TYPE_INT) {
            if (dummy.getType() != TYPE_INT) {
                dummy.rollBack();
            }
        } 
    }
    
    /**
     * Determine Java Card opcode based on java opcode, statement and 
     * data type.
     **/
    private int determineJcOpcode(int opcode, int type,
                                  String classname, String fieldname) throws Exception
    {
        // An int field is an error that stops conversion when int support is off. Otherwise a
        // warning is reported and the package is flagged as using int.
        if (type == TYPE_INT) {
            if (!method_converter.isIntSupported()) {
                Object[] args = {
                    method_converter.getClassName().replace('/','.'),
                    new String(classname.replace('/','.') + "." +
                               fieldname)
                };
                Notifier.error(java_instr.getSourceLineNumber(),
                               "int.1", args);
                throw new ConversionException();
            }
            Object[] args = {
                method_converter.getClassName().replace('/','.'),
                new String(classname.replace('/','.') + "." +
                               fieldname)
            };
            Notifier.progress(java_instr.getSourceLineNumber(),
                              "warning.1", args);
            method_converter.getPackageConverter().setIntFlag(true);
        }

        // Maps the type code to a column of bc_conversion_table: 10 to column 1 (reference), 1 to
        // column 2, 3 to column 3 (int), 2 to column 4. For example, getfield (180) with type 10
        // gives column 1, which is 169, and putstatic (179) with type 3 gives column 3, which is
        // 130.
        int col = 0;
        switch (type) {
        case 1:
            col = 2;
            break;
        case 2:
            col = 4;
            break;
        case 3:
            col = 3;
            break;
        case 10:
            col = 1;
            break;
        default:
            throw new ConverterInternalError();
        }
        
        // The row is chosen by matching the Java opcode in column 0; only the four field-access
        // opcodes have rows.
        for(int[] row : bc_conversion_table) {
            if (row[0] == opcode) {
                return row[col];
            }
        }
        throw new ConverterInternalError();
    }

    /**
     * Determine whether instruction can be in lined.
     **/
    private boolean determineInLine(String classname, String fieldname,
                                    String descriptor)
        throws Exception
    {
        // Reference-typed fields are never inlined.
        if (DataType.getType(descriptor) == 10) {
            return false;
        }

        // For a field in another package, the export file must list it or a linking.12 error stops
        // conversion. A final field is replaced by the first element of its exported value.
        if (!Names.getPackageName(method_converter.getClassName()).
            equals(Names.getPackageName(classname))) {
            // Field belongs to another package
            EfField field =
                method_converter.getPackageConverter().getExportFileManager().
                    getField(classname, fieldname, descriptor);
            if (field == null) {
                Object[] args = {
                    method_converter.getClassName().replace('/','.'),
                    fieldname, classname.replace('/','.'),
                    Names.getExportFileName(Names.getPackageName(classname))
                };
                Notifier.error(java_instr.getSourceLineNumber(),
                               "linking.12", args);
                throw new ConversionException();
            }
            int flag = field.getAccessFlags();
            if (Modifier.isFinal(flag)) {
                loadConstant(classname, fieldname, descriptor, field.getValue()[0]);
                return true;
            }
            return false;
        }
        
        // Field belongs to current package?
        JClassFile[] files = method_converter.getPackageConverter().getJavaPackage().getClasses();
        for (JClassFile file : files) {
            if (file.getClassName().equals(classname)) {
                JField[] fields = file.getFields();
                for (JField field : fields) {
                    if (field.getFieldName().equals(fieldname)) {
                        int flag = field.getAccessFlags();
                        if (Modifier.isFinal(flag)) {
                            if (field.getValue() == null) {
                                Notifier.error("linking.22", fieldname);
                                throw new ConversionException();
                            }
                            loadConstant(classname, fieldname, descriptor,
                                         field.getValue()[0]);
                            return true;
                        }                            
                        return false;
                    }
                }
            }
        }
        // Search through superclasses
        String super_classname = classname;
        // Walks up from classname. The next superclass name is taken from the package's class file
        // when the class is there, and otherwise from the export file manager. The walk stops at
        // null or java/lang/Object, which leads to the linking.13 error below.
        while (true) {
            boolean block_flag = false;
            for (JClassFile file : files) {
                if (file.getClassName().equals(super_classname)) {
                    super_classname = file.getSuperClassName();
                    block_flag = true;
                    break;
                }
            }
            if (!block_flag) {
                super_classname =
                    method_converter.getPackageConverter().getExportFileManager().getClass(super_classname).
                    getSuperClassName();
            }
            
            if ((super_classname == null) ||
                (super_classname.equals("java/lang/Object"))) {
                break;
            }
            
            // Each superclass is checked first among the package classes and then in the export
            // files; when neither declares the field, the walk continues upward. A final match is
            // loaded under that superclass's name.
            for (JClassFile file : files) {
                if (file.getClassName().equals(super_classname)) {
                    JField[] fields = file.getFields();
                    for (JField field : fields) {
                        if (field.getFieldName().equals(fieldname)) {
                            int flag = field.getAccessFlags();
                            if (Modifier.isFinal(flag)) {
                                if (field.getValue() == null) {
                                    Notifier.error("linking.22", fieldname);
                                    throw new ConversionException();
                                }
                                loadConstant(super_classname, fieldname,
                                             descriptor, field.getValue()[0]);
                                return true;
                            }                            
                            return false;
                        }
                    }
                }
            }
            EfField super_field = method_converter.getPackageConverter().getExportFileManager().
                getField(super_classname, fieldname, descriptor);
            if (super_field == null) {
                continue;
            }
            int flag = super_field.getAccessFlags();
            if (Modifier.isFinal(flag)) {
                loadConstant(super_classname, fieldname, descriptor, super_field.getValue()[0]);
                return true;
            }
            return false;
        }
        // Reached only when the superclass walk ends without finding the field anywhere.
        Object[] args = {
            method_converter.getClassName().replace('/','.'),
            fieldname, classname.replace('/','.'),
            DataType.getTypeString(descriptor)
        };
        Notifier.error(java_instr.getSourceLineNumber(), 
                       "linking.13", args);
        throw new ConversionException();
    }

    /**
     * Loads the constant value of a final field.
     **/
    private void loadConstant(String classname, String fieldname,
                              String descriptor, int value)
        throws Exception
    {
        // The value is classified by size. For class 1, values -1 to 5 map to the no-operand
        // opcodes 2 to 8 (value plus 3), so 4 gives 7; other values use opcode 16 with a byte
        // operand.
        int type = DataType.getType(value);
        switch(type) {
        case 1:
            switch (value) {
            case -1:
                jc_instr = new JcInstrNoOperands(2);
                break;
            case 0:
                jc_instr = new JcInstrNoOperands(3);
                break;
            case 1:
                jc_instr = new JcInstrNoOperands(4);
                break;
            case 2:
                jc_instr = new JcInstrNoOperands(5);
                break;
            case 3:
                jc_instr = new JcInstrNoOperands(6);
                break;
            case 4:
                jc_instr = new JcInstrNoOperands(7);
                break;
            case 5:
                jc_instr = new JcInstrNoOperands(8);
                break;
            default:
                jc_instr = new JcInstrByteValue(16, value);
                break;
            }
            // The pushed stack type matches the constant's size class, so later instructions see
            // 1, 2 or int.
            operand_stack.push(1, instr_container);
            return;
        case 2:
            // Class 2 values are emitted with opcode 17 and a short operand.
            jc_instr = new JcInstrShortValue(17, value);
            operand_stack.push(2, instr_container);
            return;
        case 3:
        {
            // Int-sized constants need int support: they are emitted with opcode 20 after a
            // warning and set the int flag; otherwise an int.1 error stops conversion.
            if (method_converter.isIntSupported()) {
                Object[] args = {
                    method_converter.getClassName().replace('/','.'),
                    new String(classname.replace('/','.') + "." +
                               fieldname)
                };
                Notifier.progress(java_instr.getSourceLineNumber(),
                                  "warning.1", args);
                method_converter.getPackageConverter().setIntFlag(true);
                jc_instr = new JcInstrIntValue(20, value);
                operand_stack.push(TYPE_INT, instr_container);
                return;
            }
            Object[] args = {
                method_converter.getClassName().replace('/','.'),
                new String(classname.replace('/','.') + "." + fieldname)
            };
            Notifier.error(java_instr.getSourceLineNumber(),
                           "int.1", args);
            throw new ConversionException();
        }
        default:
            throw new ConverterInternalError();
        }
    }

}
