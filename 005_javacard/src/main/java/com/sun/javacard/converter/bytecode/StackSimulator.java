/*
 * Runs a method's instructions once, in list order and without following jumps, over a stack of
 * StackEntry values to find the contents that static fields receive. Constant pushes create
 * integer entries, newarray creates an array entry, and array stores write into an entry's int
 * array. putstatic records the value or array on the field of the same name through
 * setConstantValue and setInitialIndex, and getstatic pushes a field's initial values as a
 * non-unique array entry. Any opcode without a case ends the run with ConverterFatalError.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.cap.ClassInfo;
import com.sun.javacard.cap.FieldInfo;
import com.sun.javacard.classfile3.MethodInfo;
import com.sun.javacard.instruction.FieldInstruction;
import com.sun.javacard.instruction.Instruction;
import com.sun.javacard.instruction.LdcInstruction;
import com.sun.javacard.instruction.LdcWInstruction;
import com.sun.javacard.instruction.ShortInstruction;
import com.sun.javacard.instruction.SignedByteInstruction;
import com.sun.javacard.instruction.UnsignedByteInstruction;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.classfile2.CardUtils;

import java.util.Stack;

/**
 * Simulates array creation to keep track of arrays created in this method.
 * Entry kind 3 is an integer value, kind 10 an array.
 */
public final class StackSimulator {

    private MethodInfo methodInfo;
    private ClassInfo classInfo;
    /**
     * Created empty in the constructor and not cleared by simulate(), so each call starts from
     * whatever an earlier call left.
     */
    private Stack stack;

    public StackSimulator(MethodInfo methodInfo, ClassInfo classInfo) {
        this.methodInfo = methodInfo;
        this.classInfo = classInfo;
        stack = new Stack();
    }

    public final void simulate() throws ConverterException {
        // The switch matches getSlot() against the opcode values named in the case comments.
        for (Instruction t_ct = methodInfo.getInstructions(); t_ct != null; t_ct = t_ct.getNext()) {

            int slot = t_ct.getSlot();

            switch(slot) {

            case 1: // aconst_null
                stack.push(new StackEntry(10, 0));
                break;

            case 2: // iconst_m1
                stack.push(new StackEntry(3, -1));
                break;

            case 3: // iconst_0
                stack.push(new StackEntry(3, 0));
                break;

            case 4: // iconst_1
                stack.push(new StackEntry(3, 1));
                break;

            case 5: // iconst_2
                stack.push(new StackEntry(3, 2));
                break;

            case 6: // iconst_3
                stack.push(new StackEntry(3, 3));
                break;

            case 7: // iconst_4
                stack.push(new StackEntry(3, 4));
                break;

            case 8: // iconst_5
                stack.push(new StackEntry(3, 5));
                break;

            // bipush, sipush, ldc and ldc_w all push integer entries; the ldc forms take the
            // constant through getIntValue().
            case 16: // bipush
                stack.push(new StackEntry(3,
                    ((SignedByteInstruction) t_ct).getValue()));
                break;

            case 17: // sipush
                stack.push(new StackEntry(3,
                    ((ShortInstruction) t_ct).getValue()));
                break;

            case 18: // ldc
                stack.push(new StackEntry(
                    3,
                    ((LdcInstruction) t_ct).getIntValue()));
                break;

            case 19: // ldc_w
                stack.push(new StackEntry(
                    3,
                    ((LdcWInstruction) t_ct).getIntValue()));
                break;

            case 79: // iastore
            case 84: // bastore
            case 86: // sastore

                // Pops the value, then the index, then the array entry, the reverse of push order;
                // iconst_1, bipush 7 and bastore on an entry whose array is [0, 0, 0] leave it as
                // [0, 7, 0]. An index outside the array throws ArrayIndexOutOfBoundsException,
                // which is not caught here.
                StackEntry sEntry = (StackEntry) stack.pop();
                int element = sEntry.getValue();
                sEntry = (StackEntry) stack.pop();
                int index = sEntry.getValue();
                sEntry = (StackEntry) stack.pop();
                int[] array = sEntry.getArray();
                array[index] = element;
                break;

            case 89: // dup
                // The original entry stays below and a copy goes on top. For a non-null array the
                // copy is marked non-unique, so a following store consumes the copy and the
                // original underneath stays unique for putstatic.
                StackEntry sEntry2 = (StackEntry) stack.pop();
                stack.push(sEntry2);
                sEntry2 = sEntry2.copy();
                if (sEntry2.getKind() == 10 && sEntry2.getArray() != null) {
                    // a duplicated array reference is no longer unique
                    sEntry2.setUnique(false);
                }
                stack.push(sEntry2);
                break;

            case 177: // return
                break;

            case 178: // getstatic
                // push the initial values of the field
                FieldInstruction field = (FieldInstruction) t_ct;
                String clsName = field.getClassName();
                String name = field.getName();
                String descriptor = field.getDescriptor();
                FieldInfo[] classFields = classInfo.getFields();

                for (int i = 0; i < classFields.length; i++) {
                    FieldInfo fieldInfo = classFields[i];
                    if (fieldInfo.getName().equals(name)) {
                        if (!fieldInfo.isProtected()) {
                            Log.reportError(
                                t_ct.getLabel(),
                                "subset.24",
                                classInfo.getName().replace('/', '.'));
                        }
                        int[] values = fieldInfo.getInitialValues();
                        StackEntry initEntry = new StackEntry(10, values);
                        initEntry.setUnique(false);
                        stack.push(initEntry);
                        break;
                    }
                }
                break;

            case 179: // putstatic
                // record the value stored into the field

                field = (FieldInstruction) t_ct;
                clsName = field.getClassName();
                name = field.getName();
                descriptor = field.getDescriptor();
                classFields = classInfo.getFields();
                int i;
                for (i = 0; i < classFields.length; i++) {
                    FieldInfo fieldInfo = classFields[i];
                    if (fieldInfo.getName().equals(name)) {
                        // A non-unique entry is reported as subset.23 but is still recorded on the
                        // field.
                        StackEntry peek = (StackEntry) stack.pop();
                        if (!peek.isUnique())
                            Log.reportError(
                                t_ct.getLabel(),
                                "subset.23",
                                classInfo.getName().replace('/', '.'));

                        int[] values = null;
                        int index2 = 0;
                        // Array fields record the entry's array and index; others record a nonzero
                        // value as a one-element array, and zero only when the field is final. So
                        // iconst_0 then putstatic records null on a non-final field and [0] on a
                        // final one.
                        if (CardUtils.typeCode(descriptor) == 10) {
                            values = peek.getArray();
                            index2 = peek.getIndex();
                        } else {
                            if (peek.getValue() != 0) {
                                values = new int[] { peek.getValue()};
                            } else {
                                if (fieldInfo.isFinal()) {
                                    values = new int[] { 0 };
                                }
                            }
                        }
                        fieldInfo.setConstantValue(values);
                        fieldInfo.setInitialIndex(index2);
                        break;
                    }
                }
                // The loop running to its end means no field had this name, which stops
                // conversion.
                if (i == classFields.length) {
                    // error: field not found
                    Object[] args = new Object[] {
                        classInfo.getName().replace('/', '.'), name };
                    Log.reportError(t_ct.getLabel(), "subset.53", args);
                    throw new ConverterException();
                }
                break;

            case 188: // newarray
                sEntry2 = (StackEntry) stack.pop();
                // A negative length stops conversion with binary.66; a length whose constantSize
                // is 3 only reports int.20 and goes on.
                if (sEntry2.getValue() < 0) {
                    Object[] args =
                        new Object[] { classInfo.getName().replace('/', '.')};
                    Log.reportError(t_ct.getLabel(), "binary.66", args);
                    throw new ConverterException();
                } else {
                    if (CardUtils.constantSize(sEntry2.getValue()) == 3) {
                        Log.reportError(
                            t_ct.getLabel(),
                            "int.20",
                            classInfo.getName().replace('/', '.'));
                    }
                }
                int type_index =
                    ((UnsignedByteInstruction) t_ct).getValue();
                // Java fills the new array with zeros until later stores write into it; the entry
                // also keeps the newarray operand.
                array = new int[sEntry2.getValue()];

                StackEntry arrayEntry =
                    new StackEntry(
                        10,
                        type_index,
                        array);

                stack.push(arrayEntry);
                break;

            default:
                // Any other opcode is fatal, so this must only run on methods that use the cases
                // above.
                throw new ConverterFatalError();
            }
        }
    }
}
