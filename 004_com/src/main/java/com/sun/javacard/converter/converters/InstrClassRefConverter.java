package com.sun.javacard.converter.converters;

import com.sun.javacard.classfile.instructions.JInstrClassRef;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantPool;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrTypeClassRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * This class converts bytecodes with Object and Array class references:
 * new, checkcast and instanceof.
 *
 */
class InstrClassRefConverter extends InstructionConverter {

    /** Type constant for atype arrays. */
    private static final int T_ZERO = 0;
    /** Type constant for atype arrays. */
    private static final int T_BOOLEAN = 10;
    /** Type constant for atype arrays. */
    private static final int T_BYTE = 11;
    /** Type constant for atype arrays. */
    private static final int T_SHORT = 12;
    /** Type constant for atype arrays. */
    private static final int T_INT = 13;
    /** Type constant for atype arrays. */
    private static final int T_REFERENCE = 14;

    /**
     * Constructor calls super.
     *
     * @param instr_container Container.
     * @param method_converter Converter.
     */
    public InstrClassRefConverter(InstrContainer instr_container,
                                  MethodConverter method_converter) {
        super(instr_container, method_converter);
    }

    /**
     * Converts the new, checkcast and instanceof bytecodes in a container.
     *
     * @return JavaCard instruction.
     * @throws Exception could not convert Java instruction
     */
    @Override
    public JcInstruction convert() throws Exception {
        // The class reference is resolved before the opcode is checked. An unsupported array
        // descriptor therefore fails here for all three opcodes, and the pool entry is added
        // before the default case is reached.
        int opcode = java_instr.getOpcode();
        String class_name = ((JInstrClassRef) java_instr).getClassName();
        JcConstantClassRef jc_constant_class_ref = getClassRef(class_name);

        switch (opcode) {
            // new
            case 187:
                jc_instr = new JcInstrClassRef(143,
                    jc_constant_class_ref);
                operand_stack.push(10, instr_container);

                return jc_instr;

            // checkcast
            case 192: {
                    // The int check runs before the instruction is built. When int support is off,
                    // an int array reports an error and throws before the stack is touched.
                    int atype = getAtype(class_name);
                    checkIntType(atype);

                    jc_instr = new JcInstrTypeClassRef(148, atype,
                        jc_constant_class_ref);
                    // The tested reference is replaced on the stack by a type 10 entry, so the
                    // depth is unchanged.
                    operand_stack.pop();
                    operand_stack.push(10, instr_container);
                }

                return jc_instr;

            // instanceof
            case 193: {
                    int atype = getAtype(class_name);
                    checkIntType(atype);

                    jc_instr = new JcInstrTypeClassRef(149,
                        atype, jc_constant_class_ref);
                    // instanceof replaces the tested reference with a type 1 entry.
                    operand_stack.pop();
                    operand_stack.push(1, instr_container);
                }

                return jc_instr;

            default:
                throw new ConverterInternalError();
        }
    }

    /**
     * Returns atype for class_name.
     *
     * @param class_name Class Name of array.
     * @return atype.
     */
    private int getAtype(String class_name) {
        // Char, float, double and multidimensional array descriptors are rejected, and so is a
        // bare "[L" with no class name. Anything that does not start with "[" gives T_ZERO.
        if (class_name.equals("[C") || class_name.equals("[L")
            || class_name.equals("[F") || class_name.equals("[D")
            || class_name.startsWith("[[")) {
            throw new ConverterInternalError();
        } else if (class_name.equals("[Z")) {
            return T_BOOLEAN;
        } else if (class_name.equals("[B")) {
            return T_BYTE;
        } else if (class_name.equals("[S")) {
            return T_SHORT;
        } else if (class_name.equals("[I")) {
            return T_INT;
        } else if (class_name.startsWith("[L")) {
            return T_REFERENCE;
        } else {
            return T_ZERO;
        }
    }

    /**
     * Returns a ClassRef for class_name.
     *
     * @param class_name Class Name.
     * @return JC Constant class ref, or null for arrays of primitive types.
     * @throws Exception
     */
    private JcConstantClassRef getClassRef(String class_name) throws Exception {
        // Primitive arrays get no constant pool entry and return null. The element type travels in
        // the atype of the checkcast or instanceof instruction instead.
        int atype = getAtype(class_name);
        JcConstantPool jc_constant_pool = method_converter.getJcConstantPool();

        JcConstantClassRef jc_constant_class_ref;

        switch (atype) {
            case T_ZERO:
                // Plain class names are added to the pool under their unchanged name.
                jc_constant_class_ref = jc_constant_pool.addConstantClassRef(
                    class_name);

                return jc_constant_class_ref;

            case T_BOOLEAN:
            case T_BYTE:
            case T_SHORT:
            case T_INT:
                return null;

            case T_REFERENCE:

                // descriptor for array of objects: strip the leading "[L"
                // and the trailing ";"
                String ref_class_name = class_name.substring(2, 
                                class_name.length() - 1);

                // Example: "[Ljava/lang/String;" adds "java/lang/String" to the pool.
                jc_constant_class_ref = jc_constant_pool.addConstantClassRef(
                    ref_class_name);

                return jc_constant_class_ref;

            default:
                throw new ConversionException();
        }
    }

    /**
     * Checks if int types are allowed.
     *
     * @param atype the array type to check
     * @throws Exception int arrays are used but int is not supported
     */
    private void checkIntType(int atype) throws Exception {
        
        // Only int arrays are checked. With int support on, conversion goes on after a warning,
        // and the package is flagged as using int.
        if (atype == T_INT) {
            if (!method_converter.isIntSupported()) {
                Notifier.error(java_instr.getSourceLineNumber(),
                    "int.6",
                    method_converter.getClassName().replace('/', '.'));
                throw new ConversionException();
            }
            Notifier.progress(java_instr.getSourceLineNumber(),
                "warning.6",
                method_converter.getClassName().replace('/', '.'));
            method_converter.getPackageConverter().setIntFlag(true);
        }
    }
}
