/*
 * Checks class files, and later the CAP package data built from them, against the type subset and
 * size limits of the CAP format. Each violation is reported through Log as a warning or error, and
 * checking carries on after it. checkClass walks every class file of a ClassFileSet and checks its
 * attributes, each field's type and flags, each method's flags and signature, and each method's
 * bytecode through checkMethodCode. checkExports takes a PackageInfo and counts fields, methods,
 * references, code sizes and switch sizes per class, then makes a second pass over interface
 * visibility and overrides. Both rely on describeType, which turns a descriptor into the name of
 * an unsupported type or null, and on the ConverterOptions given to the constructor.
 */
package com.sun.javacard.converter.linker;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.PackageInfo;
import com.sun.javacard.cap.bytecode.CapInstruction;
import com.sun.javacard.bytecode.LookupSwitchInsn;
import com.sun.javacard.bytecode.TableSwitchInsn;
import com.sun.javacard.classfile3.ClassFile;
import com.sun.javacard.classfile3.ClassFileSet;
import com.sun.javacard.classfile.FieldInfo;
import com.sun.javacard.classfile.MethodInfo;
import com.sun.javacard.classfile.attribute.Attribute;
import com.sun.javacard.classfile.attribute.CodeAttribute;
import com.sun.javacard.classfile.attribute.LocalVariableEntry;
import com.sun.javacard.classfile.attribute.LocalVariableTableAttribute;
import com.sun.javacard.classfile.attribute.RuntimeVisibleAnnotationsAttribute;
import com.sun.javacard.instruction.ClassInstruction;
import com.sun.javacard.instruction.FieldInstruction;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.instruction.LdcInstruction;
import com.sun.javacard.instruction.LdcWInstruction;
import com.sun.javacard.instruction.MethodRefInstruction;
import com.sun.javacard.classfile.instruction.Mnemonics;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterOptions;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.classfile2.CardUtils;
import com.sun.javacard.classfile2.NameAndType;

import java.lang.reflect.Modifier;
import java.util.ResourceBundle;

/**
 * This class knows the CAP format file limitations and
 * checks the classfiles and CAP file components against those limitations
 */
public final class SubsetChecker {

    /**
     * Loaded once when the class is initialized; describeType reads its text for multi-dimensional
     * arrays from here, and a missing bundle makes class initialization fail.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");
    /**
     * Options are read while checking: writeMaskFile relaxes the native and static-array-constant
     * checks, sourceEntries also gates the latter, writeDebugFiles requires local variable tables,
     * and verbose changes the int[] check.
     */
    private ConverterOptions converter;

    /** Creates a checker that uses the given converter options.
     */
    public SubsetChecker(ConverterOptions converter) {
        this.converter = converter;
    }

    /**
     * Check a set of class files against restrictions of the CAP file format.
     */
    public final void checkClass(ClassFileSet cfs) {
        int n;
        ClassFile[] arr = cfs.getClassFiles();
        String packageName, className;

        packageName = cfs.getName();
        // The length is counted in chars, so a 300-character package name exceeds 0xFF (255); this
        // is only a warning and checking goes on.
        if (packageName.length() > 0xFF) {
            Log.reportWarning("subset.60"); // package name length > 255
        }
        // Classes are checked in array order. A ConverterException, such as the one
        // checkMethodCode throws when debug output needs a missing local variable table, lands in
        // the catch below and abandons every remaining class; reports logged before it stay
        // logged.
        try {
            n = 0;
            while (n < arr.length) {
                ClassFile cf = arr[n];

                // An interface that lacks the abstract flag is only warned about, and then the
                // flag is set on the ClassFile itself, so the change stays in the set for whatever
                // runs after this check.
                if (cf.isInterface() && !cf.isAbstract()) {
                    Log.reportWarning("flags.1",
                            new Object[]{cf.getName().replace('/', '.')});
                    // convert to abstract
                    cf.setAbstract(true);
                }

                className = cf.getName();
                // Annotation attributes on the class produce warnings here; field and method
                // attributes are not inspected by this check.
                checkClassAttributes(className, cf.getAttributes());

                FieldInfo[] fields = cf.getFields();
                for (int m = 0; m < fields.length; m++) {
                    checkField(cf, fields[m]);
                }

                MethodInfo[] methods = cf.getMethods();
                // For each method the flag and signature check runs first, then the bytecode
                // check, which can throw and end the whole class loop.
                for (int m = 0; m < methods.length; m++) {
                    checkMethod(cf, methods[m]);
                    checkMethodCode(cf, methods[m]);
                }
                n++;
            }
        } catch (ConverterException ex) {
            // stop checking after a fatal error
        }
    }

    /**
     * Warns once per RuntimeVisibleAnnotations attribute found; other attribute kinds are ignored,
     * and an empty array reports nothing.
     */
    private void checkClassAttributes(String cn,
            Attribute[] attrs) {
        for (int n = 0; n < attrs.length; n++) {
            if (attrs[n] instanceof RuntimeVisibleAnnotationsAttribute) {
                Log.reportWarning("subset.66",
                        new Object[]{cn.replace('/', '.')});
            }
        }
    }

    /**
     * Each rule reports on its own, so one field can raise several errors; a non-static volatile
     * field in an interface, for example, gets both subset.2 and subset.63.
     */
    private void checkField(ClassFile cf, FieldInfo fi) {
        String className = cf.getName();
        String type = fi.getDescriptor();
        String fieldName = fi.getName();
        String reason;

        // A non-null reason names the unsupported type, such as "long" or "char[]", and is placed
        // in the message together with the field name.
        reason = describeType(type);
        if (reason != null) {
            Log.reportError("subset.1",
                    new Object[]{className.replace('/', '.'),
                        reason, fieldName});
        }

        int flags = fi.getAccessFlags();
        // Volatile and transient are reported under the same key, with the modifier word passed as
        // an argument to tell them apart.
        if (Modifier.isVolatile(flags)) {
            Log.reportError("subset.2",
                    new Object[]{className.replace('/', '.'),
                        "volatile", fieldName});
        }

        if (Modifier.isTransient(flags)) {
            Log.reportError("subset.2",
                    new Object[]{className.replace('/', '.'),
                        "transient", fieldName});
        }

        // interfaces may only declare static final fields of primitive type
        if (cf.isInterface()) {
            // Reference types are recognized by the descriptor's first character, L for object
            // types and [ for arrays. So "I" declared static final passes, while "[B" fails even
            // when it is static final, and any non-static or non-final field fails as well.
            boolean isReferenceType = (type.startsWith("L") || type.startsWith("["));
            if (isReferenceType || !Modifier.isStatic(flags) ||
                    !Modifier.isFinal(flags)) {
                Log.reportError("subset.63",
                        new Object[]{className.replace('/', '.'),
                            fieldName});
            }
        }

        // static array fields with a constant value
        if (!converter.writeMaskFile && Modifier.isStatic(flags) &&
                (converter.sourceEntries == null
                || converter.sourceEntries.length == 0) &&
                fi.getConstantValue() != null) {
            // Reached only when no mask file is written, no source entries were given, and the
            // field is static with a ConstantValue attribute. Only array descriptors are reported
            // then, so a static int with a constant passes.
            if (type.startsWith("[")) {
                Log.reportError("subset.22",
                        new Object[]{className.replace('/', '.'),
                            fieldName});
            }
        }
    }

    /**
     * Each forbidden modifier is reported separately under subset.4 with its name as an argument.
     * Because the checks are independent, a method that is both synchronized and native yields two
     * errors.
     */
    private void checkMethod(ClassFile cf, MethodInfo mi) {
        String className = cf.getName();
        int flags = mi.getAccessFlags();
        String name = mi.getName();
        String type = mi.getDescriptor();
        String[] arr;
        String reason;

        if (Modifier.isSynchronized(flags)) {
            Log.reportError("subset.4",
                    new Object[]{className.replace('/', '.'),
                        "synchronized", name});
        }
        // Modifier.isStrict tests the strictfp bit of the method's access flags.
        if (Modifier.isStrict(flags)) {
            Log.reportError("subset.4",
                    new Object[]{className.replace('/', '.'),
                        "strictfp", name});
        }
        // Native methods are tolerated while a mask file is being written and rejected otherwise.
        if (Modifier.isNative(flags) && !converter.writeMaskFile) {
            Log.reportError("subset.4",
                    new Object[]{className.replace('/', '.'),
                        "native", name});
        }
        // For methods, the bit that Modifier.isTransient tests is the one class files use to mark
        // variable-argument methods, so this check reports methods declared with varargs.
        if (Modifier.isTransient(flags)) {
            Log.reportError("subset.7",
                    new Object[]{className.replace('/', '.'), name});
        }

        // Splitting yields one descriptor per parameter. Each unsupported one gets its own
        // subset.5 error, so a method with two unsupported parameters is reported twice.
        arr = CardUtils.splitArgumentDescriptors(type);

        for (int m = 0; m < arr.length; m++) {
            reason = describeType(arr[m]);
            if (reason != null) {
                Log.reportError("subset.5",
                        new Object[]{className.replace('/', '.'),
                            reason, name});
            }
        }

        // The return descriptor is checked separately and reported under subset.6.
        reason = describeType(CardUtils.returnDescriptor(type));
        if (reason != null && reason != null) {
            Log.reportError("subset.6",
                    new Object[]{className.replace('/', '.'),
                        reason, name});

        }
    }

    /**
     * Works in two phases: an optional scan of the local variable table for char locals, then a
     * walk over the linked instruction list. The first switch of that walk runs only for narrow
     * opcodes outside <clinit>, while the second runs for every instruction.
     */
    private void checkMethodCode(ClassFile cf, MethodInfo mi) {
        String className = cf.getName();

        // Methods without a Code attribute skip the local variable checks, but the instruction
        // loop below still runs on whatever getInstructions returns; a null start simply means no
        // iterations.
        CodeAttribute ca = mi.getCodeAttribute();
        if (ca != null) {
            LocalVariableTableAttribute t = ca.getLocalVariableTable();
            // When debug files are requested, every method that has locals must carry a local
            // variable table. A missing one is fatal, and the thrown exception stops checkClass
            // for all remaining classes. A method with max locals 0 has nothing to describe and
            // passes.
            if (converter.writeDebugFiles && t == null
                    && ca.getMaxLocals() > 0) {
                Log.reportError("locals.1",
                        new String[]{className.replace('/', '.')});
                throw new ConverterException();
            }

            if (t != null) {
                // skip the entries of "this" and the arguments
                LocalVariableEntry[] lve = t.getVariables();
                // argsOffset counts the table entries to skip: one per argument descriptor, plus
                // one for this on instance methods. For an instance method with descriptor (SB)V
                // it is 3, so entries 0 to 2 are skipped and the char check starts at entry 3.
                // This relies on the parameter entries coming first in the table.
                int argsOffset = CardUtils.splitArgumentDescriptors(
                        mi.getDescriptor()).length;
                if (!mi.isStatic()) {
                    argsOffset++;
                }
                for (int vindex = argsOffset; vindex < lve.length; vindex++) {
                    LocalVariableEntry le = lve[vindex];
                    // local char variables
                    String ldesc = le.getDescriptor();
                    // Type code 8 is the code describeType names char. Each char local is reported
                    // with the class name only, not the variable name.
                    if (CardUtils.typeCode(ldesc) == 8) {
                        Log.reportError("subset.40",
                                new String[]{className.replace('/', '.'), "char"});
                    }
                }
            } // local variable table != null
        } // Code != null

        String methodName = mi.getName();
        String desc;

        // Follows getNext until null. The value from getSlot is treated as the opcode by both
        // switches below.
        for (Instruction instr = mi.getInstructions();
                instr != null;
                instr = instr.getNext()) {
            int opcode = instr.getSlot();

            // In a static initializer, instructions that Opcodes.hasTwoSlots accepts are reported
            // as subset.20 and those that Opcodes.hasOneSlot accepts as subset.21. Such
            // instructions skip the narrow check but still go through the reference checks of the
            // second switch.
            if (methodName.equals("<clinit>")) {
                if (Opcodes.hasTwoSlots(opcode)) {
                    Object[] args = {className.replace('/', '.'),
                        Mnemonics.opcodeName(opcode)};
                    Log.reportError(instr.getLabel(),
                            "subset.20",
                            args);
                } else if (Opcodes.hasOneSlot(opcode)) {
                    Object[] args = {className.replace('/', '.'),
                        Mnemonics.opcodeName(opcode)};
                    Log.reportError(instr.getLabel(),
                            "subset.21",
                            args);
                }
            } else if (!Opcodes.isNarrow(opcode)) {
                // check this instruction
                desc = mi.getDescriptor();

                opcode = instr.getSlot();
                int label = instr.getLabel();

                // Opcodes are grouped by the unsupported type they introduce: subset.41 for
                // constants, subset.40 for stores, subset.43 and subset.42 for conversions. Each
                // report carries the instruction label so it can be located.
                switch (opcode) {
                    case 9:  // lconst_0
                    case 10: // lconst_1
                        Log.reportError(label, "subset.41",
                                new String[]{className.replace('/', '.'), "long"});
                        break;

                    case 11: // fconst_0
                    case 12: // fconst_1
                    case 13: // fconst_2
                        Log.reportError(label, "subset.41",
                                new String[]{className.replace('/', '.'), "float"});
                        break;

                    case 14: // dconst_0
                    case 15: // dconst_1
                        Log.reportError(label, "subset.41",
                                new String[]{className.replace('/', '.'), "double"});
                        break;

                    case 18: // ldc
                    case 19: // ldc_w
                    case 20: // ldc2_w
                        int type;
                        // Only opcode 18 is read as an LdcInstruction. Opcodes 19 and 20 are cast
                        // to LdcWInstruction and their constant's type is read, so the casts
                        // depend on the instruction objects matching these opcodes.
                        if (opcode == 18) {
                            LdcInstruction ldc = (LdcInstruction) instr;
                            type = ldc.getType();
                        } else {
                            LdcWInstruction ldcw = (LdcWInstruction) instr;
                            type = ldcw.getType();
                        }
                        // The constant's type value is compared against four codes, which this
                        // block reports as float, String, long and double respectively; any other
                        // constant type passes silently.
                        if (type == 5) {
                            Log.reportError(label, "subset.41",
                                    new String[]{className.replace('/', '.'), "float"});
                        }
                        if (type == 20) {
                            Log.reportError(label, "subset.41",
                                    new String[]{className.replace('/', '.'), "String"});
                        }
                        if (type == 4) {
                            Log.reportError(label, "subset.41",
                                    new String[]{className.replace('/', '.'), "long"});
                        }
                        if (type == 6) {
                            Log.reportError(label, "subset.41",
                                    new String[]{className.replace('/', '.'), "double"});
                        }
                        break;

                    case 55: // lstore
                    case 63: // lstore_0
                    case 64: // lstore_1
                    case 65: // lstore_2
                    case 66: // lstore_3
                        Log.reportError(label, "subset.40",
                                new String[]{className.replace('/', '.'), "long"});
                        break;

                    case 56: // fstore
                    case 67: // fstore_0
                    case 68: // fstore_1
                    case 69: // fstore_2
                    case 70: // fstore_3
                        Log.reportError(label, "subset.40",
                                new String[]{className.replace('/', '.'), "float"});
                        break;

                    case 57: // dstore
                    case 71: // dstore_0
                    case 72: // dstore_1
                    case 73: // dstore_2
                    case 74: // dstore_3
                        Log.reportError(label, "subset.40",
                                new String[]{className.replace('/', '.'), "double"});
                        break;

                    case 133: // i2l
                        Log.reportError(label, "subset.43",
                                new String[]{className.replace('/', '.'), "long"});
                        break;

                    case 134: // i2f
                        Log.reportError(label, "subset.43",
                                new String[]{className.replace('/', '.'), "float"});
                        break;

                    case 135: // i2d
                        Log.reportError(label, "subset.43",
                                new String[]{className.replace('/', '.'), "double"});
                        break;

                    case 146: // i2c
                        Log.reportError(label, "subset.42",
                                new String[]{className.replace('/', '.'), "char"});
                        break;

                    // Both monitor opcodes share one key, and the message gets only the class
                    // name.
                    case 194: // monitorenter
                    case 195: // monitorexit
                        Log.reportError(label, "subset.44",
                                className.replace('/', '.'));
                        break;

                    case 197: // multianewarray
                        Log.reportError(label, "subset.45",
                                className.replace('/', '.'));
                        break;

                    case 200: // goto_w
                    case 201: // jsr_w
                        // Unlike the other cases, wide jumps are reported without a label and name
                        // the full method signature built from the method name and descriptor.
                        // Several wide jumps in one method therefore repeat the same message.
                        Log.reportError("subset.46",
                                new String[]{className.replace('/', '.'), CardUtils.toJavaSignature(methodName, desc)});
                        break;

                    default:
                        break;
                }

            } // end narrow opcode check
            // Runs for every instruction, including those in <clinit> and those the narrow check
            // skipped, and inspects the symbolic reference each instruction carries.
            switch (opcode) {
                // Test field types
                case 178: // getstatic
                case 179: // putstatic
                case 180: // getfield
                case 181: { // putfield
                    // The cast relies on opcodes 178 to 181 always arriving as FieldInstruction
                    // objects. The type checked is the accessed field's, so reading a String field
                    // of any class gives subset.36, naming both the current class and the owning
                    // class.
                    FieldInstruction fi = (FieldInstruction) instr;
                    String fldClass = fi.getClassName();
                    String fldName = fi.getName();
                    String fldType = fi.getDescriptor();
                    String reason = describeType(fldType);
                    if (reason != null) {
                        Object[] args = {className.replace('/', '.'), reason,
                            fldName,
                            fldClass.replace('/', '.')};
                        Log.reportError(instr.getLabel(),
                                "subset.36", args);
                    }
                    break;
                }

                // Check parameter types
                case 182: // invokevirtual
                case 183: // invokespecial
                case 184: // invokestatic
                case 185: { // invokeinterface
                    MethodRefInstruction mri = (MethodRefInstruction) instr;
                    String mdesc = mri.getDescriptor();
                    String mclass = mri.getClassName();
                    String mname = mri.getName();
                    // Every unsupported parameter type of the called method gets its own subset.34
                    // error, and an unsupported return type gets subset.35, so one call can
                    // produce several reports.
                    String[] marr = CardUtils.splitArgumentDescriptors(mdesc);

                    for (int k = 0; k < marr.length; k++) {
                        String rea = describeType(marr[k]);
                        if (rea != null) {
                            String msg = CardUtils.toJavaSignature(mname, mdesc);
                            Object[] args = {className.replace('/', '.'),
                                rea, msg,
                                mclass.replace('/', '.')};
                            Log.reportError(instr.getLabel(),
                                    "subset.34", args);
                        }
                    }

                    // check return type
                    String result = CardUtils.returnDescriptor(mdesc);
                    String rea;
                    if ((rea = describeType(result)) != null) {
                        String msg = CardUtils.toJavaSignature(mname, mdesc);
                        Object[] args = {className.replace('/', '.'),
                            rea, msg,
                            mclass.replace('/', '.')};
                        Log.reportError(instr.getLabel(),
                                "subset.35", args);
                    }
                    break;
                }

                // unsupported arrays
                case 188: { // newarray
                    // The newarray operand selects the element type. Values 5, 6, 7 and 11 are
                    // reported as char, float, double and long arrays, and 10 is reported as an
                    // int array only when verbose is off. Any other value passes.
                    UnsignedByteInstruction ni = (UnsignedByteInstruction) instr;
                    Object[] args2;
                    switch (ni.getValue()) {
                        case 5:
                            args2 = new Object[]{className.replace('/', '.'), "char[]"};
                            Log.reportError(instr.getLabel(),
                                    "subset.33", args2);
                            break;
                        case 6:
                            args2 = new Object[]{className.replace('/', '.'), "float[]"};
                            Log.reportError(instr.getLabel(),
                                    "subset.33", args2);
                            break;
                        case 7:
                            args2 = new Object[]{className.replace('/', '.'), "double[]"};
                            Log.reportError(instr.getLabel(),
                                    "subset.33", args2);
                            break;
                        case 10:
                            if (!converter.verbose) {
                                args2 = new Object[]{className.replace('/', '.'), "int[]"};
                                Log.reportError(instr.getLabel(),
                                        "subset.33", args2);
                            }
                            break;
                        case 11:
                            args2 = new Object[]{className.replace('/', '.'), "long[]"};
                            Log.reportError(instr.getLabel(),
                                    "subset.33", args2);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 189: { // anewarray
                    ClassInstruction ai = (ClassInstruction) instr;
                    String type = ai.getClassName();
                    // An anewarray whose class operand starts with [ builds an array of arrays, so
                    // it gets the same subset.45 key as multianewarray. For example, new byte[3][]
                    // carries [B here.
                    if (type.startsWith("[")) {
                        Object[] args = {className.replace('/', '.')};
                        Log.reportError(instr.getLabel(),
                                "subset.45",
                                args);
                    }
                    break;
                }

                // unwanted types
                case 192: { // checkcast
                    // The operand is checked with describeType, which rejects only the reference
                    // forms it lists. A cast to char[], whose operand is [C, reports subset.32
                    // with reason char[], while casts to other classes pass.
                    ClassInstruction ci = (ClassInstruction) instr;
                    String type = ci.getClassName();
                    String reason;
                    if ((reason = describeType(type)) != null) {
                        Object[] args = {className.replace('/', '.'),
                            reason};
                        Log.reportError(instr.getLabel(),
                                "subset.32",
                                args);
                    }
                    break;
                }

                case 193: { // instanceof
                    // Same test as checkcast, reported under subset.31 for instanceof.
                    ClassInstruction ci = (ClassInstruction) instr;
                    String type = ci.getClassName();
                    String reason;
                    if ((reason = describeType(type)) != null) {
                        Object[] args = {className.replace('/', '.'),
                            reason};
                        Log.reportError(instr.getLabel(),
                                "subset.31",
                                args);
                    }
                    break;
                }

                default:
                    break;
            } // end of opcode switch
        } // end of instruction loop
    } // check Method code

    /**
     * Verify wether type is a supported JavaCard (sub-) type.
     * @param type a Java type (byte code descriptor string)
     * @return null if the type is supported, a reason string otherwise.
     */
    private static String describeType(String type) {
        // Primitive codes map straight to names. For the reference code, any descriptor starting
        // with [[ is rejected first with the bundled text, and then exact matches for String,
        // String[] and the char, double, float and long arrays are rejected. Anything else, such
        // as [B or Ljava/lang/Object;, falls through to null.
        switch (CardUtils.typeCode(type)) {
            case 4:
                return "long";
            case 5:
                return "float";
            case 6:
                return "double";
            case 8:
                return "char";

            case 10:
                // reference types
                if (type.startsWith("[[")) {
                    // Rejects every multi-dimensional array whatever its element type, so [[B and
                    // [[Ljava/lang/Object; give the same reason.
                    return messages.getString("other.1");
                }

                if (type.equals("Ljava/lang/String;")) {
                    return "String";
                } else if (type.equals("[Ljava/lang/String;")) {
                    return "String[]";
                } else if (type.equals("[C")) {
                    return "char[]";
                } else if (type.equals("[D")) {
                    return "double[]";
                } else if (type.equals("[F")) {
                    return "float[]";
                } else if (type.equals("[J")) {
                    return "long[]";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Check limitations of .cap components.
     */
    public final void checkExports(PackageInfo pi) {
        // Reports problems but never stops, so every class is checked even after errors. The first
        // loop applies per-class counts and per-method size checks; the second, over a fresh array
        // from getClasses, checks interface visibility and overrides.
        ClassInfo[] arr = pi.getClasses();
        String className;

        // A package with more than 255 classes is reported once, under the package name.
        if (arr.length > 0xFF) {
            Log.reportError("subset.10", pi.getName()); // too many classes
        }

        // Check that a class does not declare or inherit
        // too many fields or methods.
        for (int n = 0; n < arr.length; n++) {
            ClassInfo ci = arr[n];
            className = ci.getName();

            // Interfaces and classes have separate limits on referenced names: more than 14 is an
            // error for an interface, more than 15 for a class.
            if (ci.isInterface() && ci.getReferencedNames().length > 14) {
                Log.reportError("subset.9",
                        className.replace('/', '.'));
            }

            if (ci.getReferencedNames().length > 15
                    && !ci.isInterface()) {
                Log.reportError("subset.8",
                        className.replace('/', '.'));
            }

            // A class must not have too many fields and methods.
            com.sun.javacard.cap.FieldInfo[] fields = ci.getFields();
            // staticInstanceFields counts only public or protected static fields without a
            // constant value. instanceFields counts every own non-static field, with type code 3
            // counting two. For example, public static int a, private int b and one private
            // type-code-3 field give 1 and 3.
            int staticInstanceFields = 0;
            int instanceFields = 0;
            for (int m = 0; m < fields.length; m++) {
                int flags = fields[m].getAccessFlags();
                if (Modifier.isStatic(flags)) {
                    if (Modifier.isPublic(flags) ||
                            Modifier.isProtected(flags)) {
                        if (!fields[m].hasConstantValue()) {
                            staticInstanceFields++;
                        }
                    }
                } else {
                    String dt = fields[m].getDescriptor();
                    // fields of type code 3 take two slots
                    if (CardUtils.typeCode(dt) == 3) {
                        instanceFields += 2;
                    } else {
                        instanceFields++;
                    }
                }
            }
            // Two thresholds apply: above 256 is always subset.11, and above 255 is subset.61 when
            // isCompatibleWith holds. Exactly 256 such fields therefore triggers only the second,
            // and only for compatible classes.
            if (staticInstanceFields > 256) {
                Log.reportError("subset.11",
                        className.replace('/', '.'));
            }
            if (staticInstanceFields > 255 && ci.isCompatibleWith(pi)) {
                Log.reportError("subset.61",
                        className.replace('/', '.'));
            }
            // Inherited instance fields add to the same count, but only from superclasses that
            // findClass locates in this package; superclasses outside it contribute nothing, and
            // their static fields are skipped.
            String[] superclasses = ci.getSuperClassNames();
            for (int m = 0; m < superclasses.length; m++) {
                ClassInfo superclass = pi.findClass(superclasses[m]);
                if (superclass != null) {
                    com.sun.javacard.cap.FieldInfo[] superfields = superclass.getFields();
                    for (int p = 0; p < superfields.length; p++) {
                        int flags = superfields[p].getAccessFlags();
                        if (Modifier.isStatic(flags)) {
                            // only instance fields are inherited here
                            continue;
                        }
                        String dt = superfields[p].getDescriptor();
                        if (CardUtils.typeCode(dt) == 3) {
                            instanceFields += 2;
                        } else {
                            instanceFields++;
                        }
                    }
                }
            }
            // Own and inherited slots together must stay at or below 255; 200 own slots plus 60
            // inherited slots give 260 and are reported.
            if (instanceFields > 255) {
                Log.reportError("subset.12",
                        className.replace('/', '.'));
            }

            com.sun.javacard.cap.MethodInfo[] methods = ci.getMethods();
            // staticMethods counts public or protected static methods plus public or protected
            // constructors (instance methods named <init>). Other instance methods are not
            // counted.
            int staticMethods = 0;
            for (int m = 0; m < methods.length; m++) {
                int flags = methods[m].getAccessFlags();
                if (Modifier.isStatic(flags)) {
                    if (Modifier.isPublic(flags) ||
                            Modifier.isProtected(flags)) {
                        staticMethods++;
                    }
                } else {
                    // instance method
                    if (methods[m].getName().equals("<init>")) {
                        if (Modifier.isPublic(flags) ||
                                Modifier.isProtected(flags)) {
                            staticMethods++;
                        }
                    }
                }
            }
            // The same pair of thresholds as for fields: above 256 always, above 255 only for
            // compatible classes.
            if (staticMethods > 256) {
                Log.reportError("subset.13",
                        className.replace('/', '.'));
            }
            if (staticMethods > 255 && ci.isCompatibleWith(pi)) {
                Log.reportError("subset.62",
                        className.replace('/', '.'));
            }

            // Class reference entries above 128 are reported under a different key for interfaces
            // than for classes; method reference entries above 128 use one key for both.
            if (ci.getClassRefs().getEntries().length > 128) {
                if (ci.isInterface()) {
                    Log.reportError("subset.19",
                            className.replace('/', '.'));
                } else {
                    Log.reportError("subset.14",
                            className.replace('/', '.'));
                }
            }

            if (ci.getMethodRefs().getEntries().length > 128) {
                Log.reportError("subset.15",
                        className.replace('/', '.'));
            }

            for (int o = 0; o < methods.length; o++) {
                com.sun.javacard.cap.MethodInfo mi = methods[o];
                String mname = mi.getName();
                // The token index and the descriptor index must sum to at most 255; token 200 with
                // descriptor index 60 gives 260 and is reported.
                if (mi.getTokenIndex() + mi.getDescriptorIndex() > 255) {
                    Object[] args = {className.replace('/', '.'), mname};
                    Log.reportError("subset.16",
                            args);
                }

                CapInstruction ins = mi.getCode();
                String methodName = mi.getName();
                // methodLen adds getSize over the whole CAP instruction chain. It is compared with
                // Short.MAX_VALUE (32767) only after the walk, so each method is reported at most
                // once for length.
                int methodLen = 0;
                while (ins != null) {
                    methodLen += ins.getSize();

                    // switch statements with too many entries
                    int opcode = ins.getOpcode();
                    switch (opcode) {
                        // Both opcodes of each pair are cast to the same switch instruction class,
                        // so the casts rely on the CAP instruction objects matching these opcodes.
                        case 115: // table switch
                        case 116:
                            TableSwitchInsn tsi = (TableSwitchInsn) ins;
                            // The table size is high minus low plus one, so low -1 and high 10
                            // give 12 entries; only sizes above 65536 are reported.
                            int tbl = tsi.getHigh() - tsi.getLow() + 1;
                            if (tbl > 65536) {
                                Object[] args = {className.replace('/', '.'), methodName};
                                Log.reportError("subset.18", args);
                            }
                            break;
                        case 117: // lookup switch
                        case 118:
                            LookupSwitchInsn lsi = (LookupSwitchInsn) ins;
                            // A lookup switch is measured by its count of match pairs, with the
                            // same 65536 limit and the same key as a table switch.
                            int sparseCount = lsi.getCount();
                            if (sparseCount > 65536) {
                                Object[] args = {className.replace('/', '.'), methodName};
                                Log.reportError("subset.18", args);
                            }
                            break;
                        default:
                            break;
                    }
                    ins = ins.getNext(); // check next ins.
                }

                if (methodLen > Short.MAX_VALUE) {
                    Object[] args = {className.replace('/', '.'), methodName};
                    Log.reportError("subset.17", args);
                }
            }
        } // all classes

        // check interface visibility and illegal overrides.
        arr = pi.getClasses();
        // Second pass. For a public interface, every referenced name that findClass locates in
        // this package must be public; names not found in the package are skipped.
        for (int m = 0; m < arr.length; m++) {
            ClassInfo ci = arr[m];
            if (ci.isInterface()) {
                // a public interface must not reference a non-public one of this package
                if (Modifier.isPublic(ci.getAccessFlags())) {
                    String[] refs = ci.getReferencedNames();
                    for (int k = 0; k < refs.length; k++) {
                        ClassInfo ci2 = pi.findClass(refs[k]);
                        if (ci2 == null) {
                            continue;
                        }
                        int flags = ci2.getAccessFlags();
                        if (!Modifier.isPublic(flags)) {
                            Log.reportError("subset.50",
                                    new String[]{ci.getName().replace('/', '.'),
                                        ci2.getName().replace('/', '.')});
                        }
                    }
                }
            } else {
                // For a class, only a superclass located in this package is examined. A null
                // superclass name or one outside the package ends the check for that class.
                String superclass = ci.getSuperClassName();
                if (superclass == null) {
                    continue;
                }
                ClassInfo superClass = pi.findClass(superclass);
                if (superClass == null) {
                    continue;
                }
                com.sun.javacard.cap.MethodInfo[] methods = ci.getMethods();
                // Each public or protected method of the class is compared by full name with every
                // method reference entry of the superclass. Each matching entry raises one
                // subset.51 error naming the method's Java signature.
                NameAndType[] referencedMethods = superClass.getMethodRefs().
                        getEntries();
                // check the class does not override a method referenced by its superclass.
                for (int p = 0; p < methods.length; p++) {
                    com.sun.javacard.cap.MethodInfo mi = methods[p];
                    int flags = mi.getAccessFlags();
                    // only check public or protected methods
                    if (Modifier.isPublic(flags) || Modifier.isProtected(flags)) {
                        for (int r = 0; r < referencedMethods.length; r++) {
                            NameAndType nat = referencedMethods[r];
                            if (mi.getFullName().equals(nat.getFullName())) {
                                Log.reportError("subset.51",
                                        new String[]{ci.getName().replace('/', '.'),
                                            CardUtils.toJavaSignature(mi.getName(), mi.getDescriptor())});
                            }
                        }
                    }
                }
            }
        }
    }
}
