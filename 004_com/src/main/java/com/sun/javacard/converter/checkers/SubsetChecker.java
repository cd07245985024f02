/*
 * Checks a Java Card package against the language subset and format limits that the converter
 * supports. Each violation is reported through Notifier with a message key and the offending class
 * name in dotted form. check(JPackage) walks the parsed class files, testing the package name
 * length, class attributes, field and method flags, signature types, local variables and each
 * bytecode. check(JcPackage) walks the converted package, testing counts of interfaces, fields,
 * methods, local slots, code size and switch tables, and then the access relations between classes
 * and their supertypes. The only shared state is the conversion profile, whose mask, debug,
 * int_supported and applets_profile settings relax or tighten several checks, and the static
 * message bundle that supplies one type label.
 */
package com.sun.javacard.converter.checkers;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JField;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.JPackage;
import com.sun.javacard.classfile.attributes.JAttribute;
import com.sun.javacard.classfile.attributes.JCodeAttr;
import com.sun.javacard.classfile.attributes.JLocalVarTableAttr;
import com.sun.javacard.classfile.attributes.JLocalVariable;
import com.sun.javacard.classfile.attributes.JRuntimeVisibleAnnotationsAttribute;
import com.sun.javacard.classfile.instructions.JInstrByteIndex;
import com.sun.javacard.classfile.instructions.JInstrClassRef;
import com.sun.javacard.classfile.instructions.JInstrCpByteRef;
import com.sun.javacard.classfile.instructions.JInstrCpShortRef;
import com.sun.javacard.classfile.instructions.JInstrFieldRef;
import com.sun.javacard.classfile.instructions.JInstrMethodRef;
import com.sun.javacard.classfile.instructions.JInstruction;
import com.sun.javacard.classfile.instructions.JavaByteCode;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstrLookupSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrTableSwitch;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

public class SubsetChecker {

    // convert profile's common flags ( profile, mask, etc.)    
    ConversionProfile conversion_profile;
    /**
     * Loaded once for the class; checkType reads its "other.1" entry to label multidimensional
     * array types in messages.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /**
     * The profile is stored, not copied, so each check reads its flags at the time it runs.
     */
    public SubsetChecker(ConversionProfile conversion_profile) {
        this.conversion_profile = conversion_profile;
    }

    /**
     * Class-file pass: the package name first, then each class in array order. checkLocalVariables
     * throws a ConverterException in debug mode when a method that has locals has no local
     * variable table. That exception is caught here and ends the loop, so classes after that one
     * are not checked.
     */
    public void check(JPackage jp) {
        JClassFile[] classes = jp.getClasses();

        checkPackage(jp);

        try {
            for (JClassFile file : classes) {
                checkClass(file);
            }
        } catch (ConverterException e) {          
        }
    }

    /**
     * Length is counted in Java chars of the name string, so a 256-character name is the shortest
     * that reports subset.60.
     */
    private void checkPackage(JPackage jp) {

        // is the package name too long?
        if (jp.getPackageName().length() > 255) {
            Notifier.error("subset.60");
        }
        
    }

    /**
     * An interface without the abstract flag is warned about and then marked abstract on the
     * JClassFile itself, so later stages see the corrected flag. Attributes, each field and each
     * method are then checked. A ConverterException from checkMethod leaves the remaining methods
     * unchecked and propagates up to check.
     */
    private void checkClass(JClassFile file) throws ConverterException {
        
        // check whether an interface is abstract.  
        if (file.isInterfaceType()) {
            if (!file.isAbstract()) {
                Notifier.warning("flags.1", new Object[]{file.getClassName().replace('/', '.')});
                file.setAbstract(true);
            }
        }

        // check class attributes
        checkClassAttributes(file);

        // check fields
        JField[] fields = file.getFields();
        for (JField field : fields) {
            checkField(field, file);
        }

        // check methods
        JMethod[] methods = file.getMethods();
        for (JMethod method : methods) {
            checkMethod(method,file.getClassName());
        }
        
    }

    /**
     * Only warns: each runtime-visible annotations attribute on the class adds one subset.66
     * warning, so two such attributes give two warnings.
     */
    private void checkClassAttributes(JClassFile file) throws ConverterException {

        JAttribute[] attributes = file.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof JRuntimeVisibleAnnotationsAttribute) {
                Notifier.warning("subset.66", new Object[]{file.getClassName().replace('/', '.')});
            }
        }
    }

    /**
     * Each rule below reports independently, so one field can produce several errors, for example
     * a transient long field gives both subset.1 and subset.2.
     */
    private void checkField(JField field, JClassFile file) {
        String className = file.getClassName();
        String fieldDescriptor = field.getFieldDescriptor();
        String fieldName = field.getFieldName();

        // check field types and array dimensions
        String type = checkType(fieldDescriptor);
        // checkType returns null for an allowed type; otherwise it returns the label used in the
        // message, e.g. "J" gives "long".
        if (type != null) {
            Notifier.error("subset.1", new Object[]{className.replace('/', '.'), type, fieldName});
        }

        // check access flags
        int field_accessFlags = field.getAccessFlags();
        if (Modifier.isVolatile(field_accessFlags)) {
            Notifier.error("subset.2", new Object[]{className.replace('/', '.'), "volatile", fieldName});
        }
        if (Modifier.isTransient(field_accessFlags)) {
            Notifier.error("subset.2", new Object[]{className.replace('/', '.'), "transient", fieldName});
        }
        // interface type fields have to be static, final and of a primitive type.

        if (file.isInterfaceType() && (!DataType.isPrimitiveType(fieldDescriptor) || !Modifier.isStatic(field_accessFlags) || !Modifier.isFinal(field_accessFlags))) {
            // An interface field fails if any of the three conditions is missing. For example, a
            // static final "[B" field fails because it is an array and not a primitive.
            Notifier.error("subset.63", new Object[]{className.replace('/', '.'), fieldName});
        }
        // All five conditions must hold: mask is off, the field is static, applets_profile is null
        // or empty, getValue() is non-null, and the descriptor is an array. Turning on mask or
        // supplying any applet profile suppresses this error.
        if (conversion_profile.mask == false
                && Modifier.isStatic(field_accessFlags)
                && (conversion_profile.applets_profile == null
                || conversion_profile.applets_profile.length == 0)
                && field.getValue() != null
                && DataType.isArrayType(fieldDescriptor)) {
            Notifier.error("subset.22", new Object[]{className.replace('/', '.'), fieldName});
        }
    }

    /**
     * Runs the flag rules, checks each parameter and the return type through checkType, then
     * checks local variable types and finally walks the bytecode. Only checkLocalVariables can
     * throw, and it runs first, so a throw skips this method's bytecode checks.
     */
    private void checkMethod(JMethod method, String className) throws ConverterException {

        // check access flags
        int accessFlags = method.getAccessFlags();
        String methodName = method.getMethodName();
        String methodDescriptor = method.getMethodDescriptor();

        // synchronization related flags
        if (Modifier.isSynchronized(accessFlags)) {
            Notifier.error("subset.4", new Object[]{className.replace('/', '.'), "synchronized", methodName});
        }

        if (Modifier.isStrict(accessFlags)) {
            Notifier.error("subset.4", new Object[]{className.replace('/', '.'), "strictfp", methodName});
        }

        // native is reported only when mask is off; in mask mode native methods pass.
        if (Modifier.isNative(accessFlags)&& conversion_profile.mask==false) {
            Notifier.error("subset.4", new Object[]{className.replace('/', '.'), "native", methodName});
        }

        // Modifier.isTransient tests bit 0x0080, which the class file format assigns to varargs in
        // method access flags, so variable-arity methods are the ones that reach subset.7 here.
        if (Modifier.isTransient(accessFlags)) {
            Notifier.error("subset.7", new Object[]{className.replace('/', '.'), methodName});
        }

        // check each paramter type & array dimension
        String[] params = MethodDescriptor.getParamDescriptors(methodDescriptor);
        // One error is reported per offending parameter: descriptor (JFS)V reports both long and
        // float.
        for (String param : params) {
            String type = checkType(param);
            if (type != null) {
                Notifier.error("subset.5", new Object[]{className.replace('/', '.'), type, methodName});
            }
        }

        // check return type and array dimension
        String type = checkType(MethodDescriptor.getReturnDescriptor(methodDescriptor));
        if (type != null) {
            Notifier.error("subset.6", new Object[]{className.replace('/', '.'), type, methodName});
        }

        // check local variable types
        checkLocalVariables(method, className);

        // check bytecodes
        checkByteCodes(method, className);
    }

    /**
     * Reports char-typed local variables that are not parameters. Methods without a Code attribute
     * are skipped.
     */
    private void checkLocalVariables(JMethod method, String className) throws ConverterException {
        // Check the Code attribute first
        JCodeAttr code_attr = method.getCodeAttr();
        if (code_attr == null) {
            return;  // abstract or native method has no code
        }

        JLocalVarTableAttr local_var_attr = code_attr.getLocalVarTableAttr();
        // In debug mode, a method with at least one local slot but no local variable table is
        // reported and aborts the pass. With maxLocals of 0 there is nothing to describe, so the
        // missing table is accepted.
        if (conversion_profile.debug && local_var_attr == null && code_attr.getMaxLocals() > 0) {
            Notifier.error("locals.1", new String[]{className.replace('/', '.')});
            throw new ConverterException();
        }

        // Outside debug mode a missing table only means there is no local type information, so the
        // check ends quietly.
        if (local_var_attr == null) {
            return;
        }

        // Now we know code attribute exists, continue checking the local variables
        JLocalVariable[] localvars = local_var_attr.getLocalVars();
        // Parameters are counted one per descriptor entry regardless of width, plus one for this
        // on instance methods. For example, an instance method (SB)V gives 3, so table entries 0
        // to 2 are skipped and the char checks start at entry 3.
        int param_num = MethodDescriptor.getParamDescriptors(method.getMethodDescriptor()).length;
        if (!method.isStatic()) {
            param_num++;        // count "this" as the first paramter
        }

        for (int i = param_num; i < localvars.length; i++) { // regardless of method is static or not

            // Type code 8 is char; char parameters were already reported through checkType in
            // checkMethod.
            if (DataType.getType(localvars[i].getDescriptor()) == 8) {   // char
                Notifier.error("subset.40", new String[]{className.replace('/', '.'), "char"});
            }
        }

    }

    // check the bytecodes of a method against the supported subset
    private void checkByteCodes(JMethod method, String className) {
        // Walks the linked instruction list from getCode through getNextInstr until null; a null
        // first instruction reports nothing.
        JInstruction inst = method.getCode();
        String methodName = method.getMethodName();

        while (inst != null) {

            int opcode = inst.getOpcode();

            // we first check <clinit> method, which has special checking rules.
            if (methodName.equals("<clinit>")) {
                // Static initializers use their own pair of tables in place of isAlwaysSupported.
                // An opcode is reported as subset.20, or failing that as subset.21, never both.
                if (BCCheckingTable.isClinitUnsupported(opcode)) {
                    Object[] params = {className.replace('/', '.'), JavaByteCode.getMnemonic(opcode)};
                    Notifier.error(inst.getSourceLineNumber(), "subset.20", params);
                } else if (BCCheckingTable.isClinitUnreasonable(opcode)) {
                    Object[] params = {className.replace('/', '.'), JavaByteCode.getMnemonic(opcode)};
                    Notifier.error(inst.getSourceLineNumber(), "subset.21", params);
                }
            } else if (!BCCheckingTable.isAlwaysSupported(opcode)) {
                // In other methods, each opcode outside the always-supported set goes to
                // reportErrforUnsupportedByteCode, which reports only the opcodes it lists.
                reportErrforUnsupportedByteCode(className, methodName,
                        method.getMethodDescriptor(), inst);
            }

            // The operand checks below run for every method, <clinit> included, and add to any
            // opcode error reported above.
            switch (opcode) {

                case 0xb2:      // getstatic
                case 0xb4:      // getfield
                case 0xb3:      // putstatic
                case 0xb5:{    // putfield

                    // The referenced field's descriptor is checked even when the field belongs to
                    // another class. For example, reading a long field reports subset.36 naming
                    // both the current class and the field's class.
                    JInstrFieldRef finstr = (JInstrFieldRef) inst;
                    String fieldClass = finstr.getClassName();
                    String fieldName = finstr.getFieldName();
                    String fieldDesc = finstr.getDescriptor();

                    String type = checkType(fieldDesc);
                    if (type != null) {

                        Object params[] = {className.replace('/', '.'), type, fieldName, fieldClass.replace('/', '.')};
                        Notifier.error(inst.getSourceLineNumber(), "subset.36", params);

                    }
                    break;
                }
   
                // The operand byte is the primitive element type code. byte, boolean and short
                // arrays always pass; int arrays pass only when the profile sets int_supported.
                case 0xbc: { // newarray - primitive array
                    
                    Object[] params;
                    JInstrByteIndex byteinstr = (JInstrByteIndex) inst;
                    switch (byteinstr.getIndex()) {
                        case 5:     // T_CHAR
                            params = new Object[]{className.replace('/', '.'), "char[]"};
                            Notifier.error(inst.getSourceLineNumber(), "subset.33", params);
                            break;
                        case 6:     // T_FLOAT
                            params = new Object[]{className.replace('/', '.'), "float[]"};
                            Notifier.error(inst.getSourceLineNumber(), "subset.33", params);
                            break;
                        case 7:     // T_DOUBLE
                            params = new Object[]{className.replace('/', '.'), "double[]"};
                            Notifier.error(inst.getSourceLineNumber(), "subset.33", params);
                            break;
                        case 10:    // T_INT
                            if (conversion_profile.int_supported == false) {
                                params = new Object[]{className.replace('/', '.'), "int[]"};
                                Notifier.error(inst.getSourceLineNumber(), "subset.33", params);
                            }
                            break;
                        case 11:    // T_LONG
                            params = new Object[]{className.replace('/', '.'), "long[]"};
                            Notifier.error(inst.getSourceLineNumber(), "subset.33", params);
                            break;
                        default:    // T_BYTE, T_BOOLEAN, T_SHORT
                            break;
                    }
                    
                    
                    break;
                }
   
                case 0xb8:      // invokestatic
                case 0xb7:      // invokespecial
                case 0xb6:      // invokevirtual
                case 0xb9: {// invokeinterface

                    // Checks the signature of the called method, not the caller. Calling foo(F)J
                    // reports float through subset.34 and long through subset.35, naming the
                    // method in Java style with its owning class.
                    JInstrMethodRef minstr = (JInstrMethodRef) inst;

                    String methodDesc = minstr.getDescriptor();
                    String methodClass = minstr.getClassName();
                    String calledMethodName = minstr.getMethodName();

                    String[] params = MethodDescriptor.getParamDescriptors(methodDesc);

                    // check each parameter
                    for (String param : params) {
                        String type = checkType(param);
                        if (type != null) {
                            Object p[] = {className.replace('/', '.'), type,
                                Names.getMethodNameInJavaStyle(calledMethodName, methodDesc),
                                methodClass.replace('/', '.')};
                            Notifier.error(inst.getSourceLineNumber(), "subset.34", p);
                        }
                    }

                    // check return value
                    String type = checkType(MethodDescriptor.getReturnDescriptor(methodDesc));
                    if (type != null) {
                        Object p[] = {className.replace('/', '.'), type,
                            Names.getMethodNameInJavaStyle(calledMethodName, methodDesc),
                            methodClass.replace('/', '.')};
                        Notifier.error(inst.getSourceLineNumber(), "subset.35", p);
                    }

                    break;
                }

                // For anewarray the class operand is the element type, so a name beginning with
                // "[" (e.g. "[B") means the result is an array of arrays.
                case 0xbd: { // anewarray

                    // anewarray may not be used to create an array of dimension > 1
                    JInstrClassRef classinstr = (JInstrClassRef) inst;
                    if (classinstr.getClassName().startsWith("[")) {
                        Object[] params = {className.replace('/', '.')};
                        Notifier.error(inst.getSourceLineNumber(), "subset.45", params);
                    }
                    break;
                }
 
                case 0xc0: {    // checkcast
                    
                    // An array class operand such as "[J" is reported here as long[] through
                    // checkType.
                    JInstrClassRef classinstr = (JInstrClassRef) inst;
                    String type = checkType(classinstr.getClassName());
                    if (type != null) {
                        Object[] params = new Object[]{className.replace('/', '.'), type};
                        Notifier.error(inst.getSourceLineNumber(), "subset.32", params);
                    }
                    break;
                }

                // Follows the same rule as checkcast, under its own message key subset.31.
                case 0xc1: {    // instanceof

                    JInstrClassRef classinstr = (JInstrClassRef) inst;
                    String type = checkType(classinstr.getClassName());
                    if (type != null) {
                        Object[] params = new Object[]{className.replace('/', '.'), type};
                        Notifier.error(inst.getSourceLineNumber(), "subset.31", params);
                    }
                    break;
                }
            }
            
            // The advance comes last and every case above ends in break, so each instruction is
            // visited exactly once.
            inst = inst.getNextInstr();
        }
        
    }

    /**
     * Maps a descriptor to the label of a disallowed type, or null if the type is allowed. Codes
     * 4, 5, 6 and 8 give long, float, double and char. For references (code 10), multidimensional
     * arrays give the bundle text, and String, String[], char[], double[], float[] and long[] give
     * their names. Any other reference, e.g. "[S", falls out of the switch to null, as does any
     * other code.
     */
    private String checkType(String sigType) {
        switch (DataType.getType(sigType)) {
            case 4:     // long
                return "long";
            case 5:     // float
                return "float";
            case 6:     // double
                return "double";
            case 8:     // char
                return "char";
            case 10:    // reference
                // Tested before the exact matches, so a multidimensional descriptor gets this
                // label whatever its element type.
                if (DataType.isMultiDimensionArray(sigType)) {
                    return messages.getString("other.1");
                } else if (sigType.equals("Ljava/lang/String;")) {
                    return "String";
                } else if (sigType.equals("[Ljava/lang/String;")) {
                    return "String[]";
                } else if (sigType.equals("[C")) {
                    return "char[]";
                } else if (sigType.equals("[D")) {
                    return "double[]";
                } else if (sigType.equals("[F")) {
                    return "float[]";
                } else if (sigType.equals("[J")) {
                    return "long[]";
                }

        } //end of switch

        return null;        // normal primitive types & non-multidimensioanl arrays
    }

    /**
     * Picks the message for an opcode outside the always-supported set: constants (subset.41),
     * stores (subset.40), i2l/i2f/i2d (subset.43), i2c (subset.42), monitors (subset.44),
     * multianewarray (subset.45) and wide jumps (subset.46). Any opcode not listed gets no message
     * from this method.
     */
    private void reportErrforUnsupportedByteCode(String className, String methodName, String methodDescriptor, JInstruction inst) {
        int opcode = inst.getOpcode();
        int line_num = inst.getSourceLineNumber();

        switch (opcode) {
            case 0x09: // lconst_0
            case 0x0a: // lconst_1
                Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "long"});
                break;

            case 0x0b: // fconst_0
            case 0x0c: // fconst_1
            case 0x0d: // fconst_2
                Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "float"});
                break;

            case 0x0e: // dconst_0
            case 0x0f: // dconst_1
                Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "double"});
                break;

            case 0x12: // ldc
            case 0x13: // ldc_w
            // ldc carries a one-byte constant pool index and the other two forms a two-byte index,
            // hence the two instruction classes. Tags 5, 20, 4 and 6 are reported as float,
            // String, long and double; any other tag passes.
            case 0x14: { // ldc2_w

                // the type of the referenced constant pool entry
                int tag;
                if (opcode == 0x12) {
                    tag = ((JInstrCpByteRef) inst).getValueType();
                } else {
                    tag = ((JInstrCpShortRef) inst).getValueType();
                }
                if (tag == 5) {
                    Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "float"});
                }
                if (tag == 20) {
                    Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "String"});
                }
                if (tag == 4) {
                    Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "long"});
                }
                if (tag == 6) {
                    Notifier.error(line_num, "subset.41", new String[]{className.replace('/', '.'), "double"});
                }
                break;
            }

            // Each store form, whether it takes an explicit index or uses an implicit slot 0 to 3,
            // reports subset.40 with the stored type.
            case 0x37: // lstore
            case 0x3f: // lstore_0
            case 0x40: // lstore_1
            case 0x41: // lstore_2
            case 0x42: // lstore_3
                Notifier.error(line_num, "subset.40", new String[]{className.replace('/', '.'), "long"});
                break;

            case 0x38: // fstore
            case 0x43: // fstore_0
            case 0x44: // fstore_1
            case 0x45: // fstore_2
            case 0x46: // fstore_3
                Notifier.error(line_num, "subset.40", new String[]{className.replace('/', '.'), "float"});
                break;

            case 0x39: // dstore
            case 0x47: // dstore_0
            case 0x48: // dstore_1
            case 0x49: // dstore_2
            case 0x4a: // dstore_3
                Notifier.error(line_num, "subset.40", new String[]{className.replace('/', '.'), "double"});
                break;

            case 0x85: // i2l
                Notifier.error(line_num, "subset.43", new String[]{className.replace('/', '.'), "long"});
                break;

            case 0x86: // i2f
                Notifier.error(line_num, "subset.43", new String[]{className.replace('/', '.'), "float"});
                break;

            case 0x87: // i2d
                Notifier.error(line_num, "subset.43", new String[]{className.replace('/', '.'), "double"});
                break;

            case 0x92: // i2c
                Notifier.error(line_num, "subset.42", new String[]{className.replace('/', '.'), "char"});
                break;

            // These messages take only the class name, not a parameter array.
            case 0xc2: // monitorenter
            case 0xc3: // monitorexit
                Notifier.error(line_num, "subset.44", className.replace('/', '.'));
                break;

            case 0xc5: // multianewarray
                Notifier.error(line_num, "subset.45", className.replace('/', '.'));
                break;

            // Reported without a source line number; the method is named in Java style instead.
            case 0xc8: // goto_w
            case 0xc9: // jsr_w
                Notifier.error("subset.46", new String[]{className.replace('/', '.'), Names.getMethodNameInJavaStyle(methodName, methodDescriptor)});
                break;
        }
    }

    /**
     * Converted-package pass: more than 255 classes is an error, then each class's limits are
     * checked, then access control across the package. Access control comes last because it looks
     * supertypes up by name in jp.
     */
    public void check(JcPackage jp) {
        JcClass[] classes = jp.getClasses();

        if (classes.length > 255) {
            Notifier.error("subset.10", jp.getPackageName());
        }

        for (JcClass jc : classes) {
            checkClass(jp, jc);
        }

        // check access control relationships:
        // a public interface cannot extend a non-public interface.
        // a public or protected method cannot have the same signature
        //   as a package-visible method of its superclass.
        checkAccessControl(jp);
    }

    /**
     * Per-class limits: superinterface counts, counts of static public or protected fields and
     * methods, instance field slots including those of superclasses found in jp, public and
     * package method table sizes, then each method's locals and code.
     */
    private void checkClass(JcPackage jp, JcClass jc) {
        String className = jc.getClassName();

        // an interface can have at most 14 immediate superinterfaces
        if (jc.isInterfaceType() && jc.getSuperInterfaces().length > 14) {
            Notifier.error("subset.9", className.replace('/', '.'));
        }

        // a non-interface type can implement at most 15 interfaces
        if (jc.getSuperInterfaces().length > 15 && jc.isInterfaceType() == false) {
            Notifier.error("subset.8", className.replace('/', '.'));
        }

        // The number of static public or protected non-final fields of a class shall not exceed 256
        int StaticNonFinalPubProFieldNum = 0;
        // count instance fields
        int countInstanceFields = 0;
        JcField[] fields = jc.getFields();
        for (int i = 0; i < fields.length; i++) {
            int accessFlag = fields[i].getAccessFlags();
            // Counts static non-final fields that are public or protected. For instance fields it
            // counts slots: a descriptor of type code 3 takes two slots and any other takes one,
            // so short, byte and one type-3 field make 4.
            if (Modifier.isStatic(accessFlag)) {
                if (Modifier.isPublic(accessFlag) || Modifier.isProtected(accessFlag)) {
                    if (fields[i].isFinal() == false) {
                        StaticNonFinalPubProFieldNum++;
                    }
                }
            } else {  // non-static fields
                if (DataType.getType(fields[i].getFieldDescriptor()) == 3) {   // two-slot field
                    countInstanceFields += 2;
                } else {
                    countInstanceFields++;
                }
            }
        }

        // 257 or more such fields is always an error. For a class that is an API element of jp the
        // limit drops by one, so exactly 256 triggers only subset.61.
        if (StaticNonFinalPubProFieldNum > 256) {
            Notifier.error("subset.11", className.replace('/', '.'));
        }

        if (StaticNonFinalPubProFieldNum > 255 && jc.isAPIElement(jp)) {
            Notifier.error("subset.61", className.replace('/', '.'));
        }

        // count instance fields of all superclasses that are in jp
        String[] superclassnames = jc.getPublicSuperClasses();
        // Adds the instance slots of each listed superclass that jp holds. Superclasses outside jp
        // return null from getClass and are not counted.
        for (String superclassname : superclassnames) {
            JcClass superc = jp.getClass(superclassname);
            if (superc != null) {   // cannot find classes not in jp
                fields = superc.getFields();
                for (JcField field : fields) {
                    if (!Modifier.isStatic(field.getAccessFlags())) {
                        if (DataType.getType(field.getFieldDescriptor()) == 3) {   // two-slot field
                            countInstanceFields += 2;
                        } else {
                            countInstanceFields++;
                        }
                    }
                }
            }
        }

        // 256 or more slots fail, whether the slots come from own or inherited fields.
        if (countInstanceFields > 255) {
            Notifier.error("subset.12", className.replace('/', '.'));
        }

        // Check number of methods
        int StaticPubProMethodNum = 0;
        // Counts public or protected static methods and public or protected constructors; other
        // instance methods are not counted here.
        JcMethod[] methods = jc.getMethods();
        for (JcMethod mtd : methods) {
            int accessFlag = mtd.getAccessFlags();
            if (Modifier.isStatic(accessFlag)) {
                if (Modifier.isPublic(accessFlag) || Modifier.isProtected(accessFlag)) {
                    StaticPubProMethodNum++;
                }
            } else {  // if not static method
                String name = mtd.getMethodName();
                if (name.equals("<init>")) { // constructor
                    if (Modifier.isPublic(accessFlag) || Modifier.isProtected(accessFlag)) {
                        StaticPubProMethodNum++;
                    }
                }
            }
        }

        // Uses the same thresholds as fields: over 256 always fails, and exactly 256 fails only
        // for an API element.
        if (StaticPubProMethodNum > 256) {
            Notifier.error("subset.13", className.replace('/', '.'));
        }

        if (StaticPubProMethodNum > 255 && jc.isAPIElement(jp)) {
            Notifier.error("subset.62", className.replace('/', '.'));
        }

        // More than 128 public method table entries fail, with the message key depending on
        // whether jc is an interface.
        int count = jc.getPublicMethodTable().getMethods().length;
        if (count > 128) {
            if (jc.isInterfaceType()) {
                Notifier.error("subset.19", className.replace('/', '.'));
            } else {
                Notifier.error("subset.14", className.replace('/', '.'));
            }
        }

        // The package method table has the same limit of 128 entries.
        count = jc.getPackageMethodTable().getMethods().length;
        if (count > 128) {
            Notifier.error("subset.15", className.replace('/', '.'));
        }

        // Check each method individually
        for (JcMethod mtd : methods) {
            checkMethod(mtd, className);
        }
        
    }

    // check access control relationships between classes of the package and their supertypes
    private void checkAccessControl(JcPackage jp) {

        // For each public interface, every direct superinterface in jp that is not public is
        // reported. For each class, every public or protected method whose signature equals one in
        // its direct superclass's package method table is reported, one error per match.
        // Supertypes outside jp are skipped.
        for (JcClass jc : jp.getClasses()) {

            // First, handle interface types
            if (jc.isInterfaceType()) {
                if (java.lang.reflect.Modifier.isPublic(jc.getAccessFlags())) {
                    // check super-interfaces
                    String[] interfaces = jc.getSuperInterfaces();
                    for (String cls_name : interfaces) {   // don't count classes not in jp
                        JcClass cls = jp.getClass(cls_name);
                        if (cls != null) {
                            int access_flag = cls.getAccessFlags();
                            if (!java.lang.reflect.Modifier.isPublic(access_flag)) {
                                Notifier.error("subset.50", new String[]{jc.getClassName().replace('/', '.'), cls.getClassName().replace('/', '.')});
                            }
                        }
                    }
                }
            } else {   // handle class
                String super_classname = jc.getSuperClassName();
                if (super_classname != null) {
                    JcClass super_cls = jp.getClass(super_classname);
                    if (super_cls != null) {
                        // Report a public or protected method that has the same
                        // signature as a package-visible method in its superclass
                        MethodDefinition[] superclass_methods = super_cls.getPackageMethodTable().getMethods();
                        JcMethod[] methods = jc.getMethods();
                        for (JcMethod mtd_sub : methods) {
                            int access_flag_sub = mtd_sub.getAccessFlags();
                            if (Modifier.isPublic(access_flag_sub) || Modifier.isProtected(access_flag_sub)) {
                                for (MethodDefinition mtd_sup : superclass_methods) {
                                    if (mtd_sub.getMethodSignature().equals(mtd_sup.getMethodSignature())) {
                                        Notifier.error("subset.51", new String[]{jc.getClassName().replace('/', '.'),
                                                Names.getMethodNameInJavaStyle(mtd_sub.getMethodName(), mtd_sub.getMethodDescriptor())});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * getMaxLocals plus getNargs above 255 fails, e.g. 250 + 6 = 256; the code walk follows
     * regardless.
     */
    private void checkMethod(JcMethod method, String className) {
        String methodName = method.getMethodName();

        // No More than 255 local variable slots ( including parameters) 
        if (method.getMaxLocals() + method.getNargs() > 255) {
            Notifier.error("subset.16", new Object[]{className.replace('/', '.'), methodName});
        }
        
        checkByteCode(method, className);
    }

    /**
     * Sums getSizeInBytes over the converted instructions to get the code length and checks switch
     * table sizes along the way; the length limit is tested once, after the walk.
     */
    private void checkByteCode(JcMethod method, String className) {
        JcInstruction inst = method.getCode();
        String methodName = method.getMethodName();
        int instructions = 0;    // total size in bytes of the method's code

        while (inst != null) {
            int size = inst.getSizeInBytes();
            instructions += size;

            switch (inst.getOpcode()) {
            case 0x73: // stableswitch
            case 0x74: // itableswitch
                JcInstrTableSwitch jits = (JcInstrTableSwitch) inst;
                // The entry count is high minus low plus one: low -10 and high 10 give 21 entries.
                // More than 65536 entries fails.
                int table_num = jits.getHighValue() - jits.getLowValue() + 1;
                if (table_num > 65536) {
                    Notifier.error("subset.18", new Object[]{className.replace('/', '.'), methodName});
                }

                break;
            case 0x75: // slookupswitch
            case 0x76: // ilookupswitch

                JcInstrLookupSwitch jils = (JcInstrLookupSwitch) inst;
                // Lookup switches are limited by their match-pair count, with the same bound of
                // 65536.
                table_num = jils.getNumMatchPairs();
                if (table_num > 65536) {
                    Notifier.error("subset.18", new Object[]{className.replace('/', '.'), methodName});
                }

                break;
            }
                
            inst = inst.getNextInstr();
        }

        // 32767 bytes is allowed and 32768 or more reports subset.17; e.g. 1000 instructions of 33
        // bytes total 33000 and fail.
        if (instructions > 32767) {
            Notifier.error("subset.17", new Object[]{className.replace('/', '.'), methodName});
        }
    }
}
