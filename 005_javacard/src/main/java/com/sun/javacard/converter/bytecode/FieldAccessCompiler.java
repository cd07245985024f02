/*
 * Translates the four field-access instructions (slots 178, 179, 180 and 181) into
 * MethodRefAttribute instructions referencing the target's constant pool, keeping the resolver's
 * operand stack in step. convert first settles which class declares the field. It searches
 * superclasses through the class-file registry and, outside the framework package, through the
 * export files. Reads at slot 178 are first offered to tryResolvedFieldAccess, which may emit the
 * field's constant value instead through pushConstant. Otherwise mapOpcode picks the output opcode
 * from opcodeTable by instruction and field type code, and type-3 fields pass only when the target
 * has a stack map.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.bytecode.Attribute;
import com.sun.javacard.bytecode.ByteConstInsn;
import com.sun.javacard.bytecode.MethodRefAttribute;
import com.sun.javacard.bytecode.ShortValueInsn;
import com.sun.javacard.bytecode.SimpleInsn;
import com.sun.javacard.bytecode.WideValueInsn;
import com.sun.javacard.constpool.ConstantPool;
import com.sun.javacard.constpool.FieldRef;
import com.sun.javacard.constpool.MethodRef;
import com.sun.javacard.classfile3.ClassFile;
import com.sun.javacard.classfile.FieldInfo;
import com.sun.javacard.instruction.FieldInstruction;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.classfile.ClassInfo;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.classfile2.CardUtils;

import java.lang.reflect.Modifier;

final class FieldAccessCompiler extends InstructionTranslator {

    public FieldAccessCompiler(ConverterContext node, BlockContext blockctx) {
        super(node, blockctx);
        // Each row begins with an input slot; columns 1 to 4 hold the output opcode for type codes
        // 10, 1, 3 and 2 respectively, as mapOpcode indexes them.
        opcodeTable = (new int[][]{{180, 169, 170, 172, 171}, {181, 177,
                178, 180, 179}, {178, 123, 124, 126, 125}, {179,
                127, 128, 130, 129}});
    }

    @Override
    public final Attribute convert() throws ReplacementException,
            ConverterException {
        FieldInstruction finsn;
        int secIndex = (finsn = (FieldInstruction) insn).getSlot();
        String className = finsn.getClassName();
        String fieldName = finsn.getName();
        String fieldDescriptor = finsn.getDescriptor();
        // The type code from CardUtils.typeCode drives the opcode column, the kind pushed for
        // reads, the checks in ensureStackType and whether constant folding is tried.
        int type = CardUtils.typeCode(fieldDescriptor);
        String frameworkPackage = target.getSettings().getRegistry()
                .getFrameworkPackage();
        String thisClass = target.getClassName();
        // Only a reference naming the current class is re-homed through the registry. If that
        // class doesn't declare the field, superclasses are tried in order and the first declaring
        // one becomes className. If the chain runs out of registry class files, className stays
        // the current class.
        if (className.equals(thisClass)) {
            ClassFile cf = target.getSettings().getRegistry()
                    .findClassFile(className);
            FieldInfo match = cf.findField(fieldName, fieldDescriptor);
            if (match == null) {
                // look for the field in the superclasses
                String tempName = thisClass;
                do {
                    String superName = target.getSettings().getRegistry()
                            .findClassFile(tempName).getSuperName();
                    if ((cf = target.getSettings().getRegistry()
                            .findClassFile(superName)) == null)
                        break;
                    FieldInfo fi;
                    if ((fi = cf.findField(fieldName, fieldDescriptor)) != null) {
                        className = superName;
                        break;
                    }
                    tempName = superName;
                } while (true);
            }
        }
        // For classes outside the framework package, the export files decide. When the named class
        // has no such field, its export super names are checked in listed order, and the first
        // that declares it becomes className; if none does, className is unchanged.
        if (!CardUtils.packageOf(className).equals(frameworkPackage)) {
            ExportLoader exportLoader;
            com.sun.javacard.export.FieldInfo fieldInfo;
            if ((fieldInfo = (exportLoader = target.getSettings()
                    .getExportLoader()).findField(className, fieldName,
                    fieldDescriptor)) == null) {
                ClassInfo typeClass;
                if ((typeClass = exportLoader.findExportClass(className)) != null) {
                    String superNames[] = typeClass.getSuperNames();
                    for (int i = 0; i < superNames.length; i++)
                        if ((fieldInfo = exportLoader.findField(superNames[i],
                                fieldName, fieldDescriptor)) != null) {
                            className = superNames[i];
                            break;
                        }

                }
            }
        }
        int index;
        switch (secIndex) {

            // When tryResolvedFieldAccess folds the read, it sets result and pushes the entry
            // itself, so this branch only builds the reference form when it returns false.
            case 178: {
                if (!tryResolvedFieldAccess(fieldName, fieldDescriptor,
                        className, type)) {
                    index = mapOpcode(secIndex, type, className, fieldName);
                    ConstantPool constantPool;
                    MethodRef mr = (constantPool = target.getFrameSet())
                            .findMethodRef(className, fieldName, fieldDescriptor);
                    result = new MethodRefAttribute(index, mr);
                    // The read leaves an entry whose kind is the field's type code.
                    resolver.pushNew(type, entry);
                }
                break;
            }

            case 180: { // '\264'
                // The popped entry is the object reference, and the field value pushed below takes
                // its place.
                resolver.pop();
                index = mapOpcode(180, type, className, fieldName);
                ConstantPool constantPool;
                FieldRef fieldref = (constantPool = target.getFrameSet())
                        .findFieldRef(className, fieldName, fieldDescriptor);
                result = new MethodRefAttribute(index, fieldref);
                ((MethodRefAttribute) result).setWide(true);
                resolver.pushNew(type, entry);
                break;
            }

            case 179: { // '\263'
                // Called before the pop, so the check sees the stack while the stored value is
                // still on it.
                ensureStackType(type);
                int size = resolver.pop().getSize();
                index = mapOpcode(179, type, className, fieldName);
                ConstantPool constantPool;
                MethodRef fieldref = (constantPool = target.getFrameSet())
                        .findMethodRef(className, fieldName, fieldDescriptor);
                result = new MethodRefAttribute(index, fieldref);
                // A popped value of size 2 for a field whose type code isn't 3 raises
                // ReplacementException carrying the attribute just built; result has been assigned
                // as well.
                if (size == 2 && type != 3)
                    throw new ReplacementException(result);
                break;
            }

            case 181: { // '\265'
                ensureStackType(type);
                int size = resolver.pop().getSize();
                // Two pops: first the value, whose size is kept for the check below, then the
                // object reference; nothing is pushed.
                resolver.pop();
                index = mapOpcode(181, type, className, fieldName);
                ConstantPool constantPool;
                FieldRef fieldref = (constantPool = target.getFrameSet())
                        .findFieldRef(className, fieldName, fieldDescriptor);
                result = new MethodRefAttribute(index, fieldref);
                ((MethodRefAttribute) result).setWide(true);
                if (size == 2 && type != 3)
                    throw new ReplacementException(result);
                break;
            }

            default:
                throw new ConverterFatalError();
        }
        return result;
    }

    // Replaces a read of a final primitive static field by its constant value
    // when one can be found; returns false when the field has to be accessed.
    private boolean tryResolvedFieldAccess(String fieldName,
                                           String fieldDescriptor, String className, int type)
            throws ConverterUsageException {
        // Type code 10 is never folded, so such reads always compile to a field access.
        if (type == 10)
            return false;

        String thisPackage = CardUtils.packageOf(target.getClassName());
        String fieldPackage = CardUtils.packageOf(className);
        // Within the current package the registry's class files are consulted first. The field is
        // matched by name only, and the first match decides. A non-final field returns false, and
        // a final field without a constant value is reported as linking.22. Otherwise element 0 of
        // its constant value is emitted.
        if (thisPackage.equals(fieldPackage)) {
            ClassFile cfArray[] = target.getSettings().getRegistry()
                    .getClassFiles();
            for (int i = 0; i < cfArray.length; i++)
                if (cfArray[i].getClassName().equals(className)) {
                    FieldInfo finArray[] = cfArray[i].getFields();
                    for (int j = 0; j < finArray.length; j++)
                        if (finArray[j].getName().equals(fieldName)) {
                            int acc;
                            if (!Modifier.isFinal(acc = finArray[j]
                                    .getAccessFlags()))
                                return false;
                            if (finArray[j].getConstantValue() == null) {
                                Log.reportError("linking.22", fieldName);
                                throw new ConverterUsageException();
                            }
                            pushConstant(className, fieldName,
                                    finArray[j].getConstantValue()[0]);
                            return true;
                        }

                }

            // If the named class isn't in the registry or lacks the field, ancestors are walked
            // one level per iteration. The super name comes from the registry class file when
            // present, else from the export class. Reaching null or java/lang/Object reports
            // linking.13.
            String name = className;
            com.sun.javacard.export.FieldInfo fvar;
            do {
                boolean found = false;
                for (int i = 0; i < cfArray.length; i++)
                    if (cfArray[i].getClassName().equals(name)) {
                        name = cfArray[i].getSuperName();
                        found = true;
                        break;
                    }

                if (!found)
                    name = target.getSettings().getExportLoader()
                            .findExportClass(name).getSuperName();
                if (name == null || name.equals("java/lang/Object")) {
                    Object[] args = {target.getClassName().replace('/', '.'),
                            fieldName, className.replace('/', '.'),
                            CardUtils.javaTypeName(fieldDescriptor)};
                    Log.reportError(insn.getLabel(), "linking.13", args);
                    throw new ConverterUsageException();
                }
                // Each ancestor is checked in the registry first; the loop condition then asks the
                // export files, and the loop ends once they declare the field for that ancestor.
                for (int i = 0; i < cfArray.length; i++)
                    if (cfArray[i].getClassName().equals(name)) {
                        FieldInfo finArray[] = cfArray[i].getFields();
                        for (int j = 0; j < finArray.length; j++)
                            if (finArray[j].getName().equals(fieldName)) {
                                int acc;
                                if (!Modifier.isFinal(acc = finArray[j]
                                        .getAccessFlags()))
                                    return false;
                                if (finArray[j].getConstantValue() == null) {
                                    Log.reportError("linking.22", fieldName);
                                    throw new ConverterUsageException();
                                }
                                pushConstant(name, fieldName,
                                        finArray[j].getConstantValue()[0]);
                                return true;
                            }

                    }

            } while ((fvar = target.getSettings().getExportLoader().findField(
                    name, fieldName, fieldDescriptor)) == null);
            // Here fvar came from the export files for ancestor name, and only its finality is
            // checked before element 0 of its constant value is used.
            int acc;
            if (!Modifier.isFinal(acc = fvar.getAccessFlags()))
                return false;
            pushConstant(name, fieldName, fvar.getConstantValue()[0]);
            return true;
        }
        // For another package only the export files can answer; a field they don't list is a
        // linking.12 error naming the export file expected for that package.
        com.sun.javacard.export.FieldInfo fvar;
        if ((fvar = target.getSettings().getExportLoader().findField(
                className, fieldName, fieldDescriptor)) == null) {
            Object[] args = {target.getClassName().replace('/', '.'),
                    fieldName, className.replace('/', '.'),
                    CardUtils.exportFileName(CardUtils.packageOf(className))};
            Log.reportError(insn.getLabel(), "linking.12", args);
            throw new ConverterUsageException();
        }
        int acc;
        if (!Modifier.isFinal(acc = fvar.getAccessFlags()))
            return false;
        pushConstant(className, fieldName, fvar.getConstantValue()[0]);
        return true;
    }

    /**
     * For a type-3 field, the entry returned by peekEntry(1) must be kind 3, otherwise
     * rethrowAtNode is called on it; other type codes are not checked.
     */
    private void ensureStackType(int type) {
        StackEntry value = resolver.peekEntry(1);
        if (type == 3 && value.getKind() != 3)
            value.rethrowAtNode();
    }

    private int mapOpcode(int opcode, int type, String className,
                          String fieldName) throws ConverterUsageException {
        // Type 3 passes only with a stack map, which logs warning.1 and sets the warned flag.
        // Without one, int.1 is logged and ConverterUsageException thrown before any opcode is
        // chosen.
        if (type == 3)
            if (target.hasStackMap()) {
                Object[] args = {target.getClassName().replace('/', '.'),
                        className.replace('/', '.') + "." + fieldName};
                Log.reportWarning(insn.getLabel(), "warning.1", args);
                target.getSettings().setWarned(true);
            } else {
                Object[] args = {target.getClassName().replace('/', '.'),
                        className.replace('/', '.') + "." + fieldName};
                Log.reportError(insn.getLabel(), "int.1", args);
                throw new ConverterUsageException();
            }
        int index;
        // The type code selects a column and the opcode selects the row. For example, opcode 180
        // with type 1 gives column 2 of row {180, 169, 170, 172, 171}, that is 170, and opcode 179
        // with type 10 gives column 1, that is 127.
        switch (type) {
            case 10:
                index = 1;
                break;

            case 3:
                index = 3;
                break;

            case 1:
                index = 2;
                break;

            case 2:
                index = 4;
                break;

            default:
                throw new ConverterFatalError();
        }
        // Rows are matched by their first column only; an opcode with no row is an internal error.
        for (int i = 0; i < opcodeTable.length; i++)
            if (opcodeTable[i][0] == opcode)
                return opcodeTable[i][index];

        throw new ConverterFatalError();
    }

    /**
     * The instruction form follows the constant's size, or size 3 for an int field, and the
     * pushed kind equals that size.
     */
    private void pushConstant(String className, String fieldName,
                              int value) throws ConverterUsageException {
        switch (CardUtils.typeCode(((FieldInstruction) insn).getDescriptor()) == 3
                ? 3 : CardUtils.constantSize(value)) {
            case 1: {
                // Values -1 to 5 get the one-byte form SimpleInsn(value + 3), matching slots 2 to
                // 8 in ConstantCompiler; for example, 3 emits SimpleInsn(6). Any other size-1
                // value carries its byte in opcode 16.
                switch (value) {
                    case -1:
                        result = new SimpleInsn(2);
                        break;
                    case 0:
                        result = new SimpleInsn(3);
                        break;
                    case 1:
                        result = new SimpleInsn(4);
                        break;
                    case 2:
                        result = new SimpleInsn(5);
                        break;
                    case 3:
                        result = new SimpleInsn(6);
                        break;
                    case 4:
                        result = new SimpleInsn(7);
                        break;
                    case 5:
                        result = new SimpleInsn(8);
                        break;
                    default:
                        result = new ByteConstInsn(16, value);
                        break;
                }
                resolver.pushNew(1, entry);
                break;
            }
            case 2: {
                result = new ShortValueInsn(17, value);
                resolver.pushNew(2, entry);
                break;
            }

            case 3: {
                // Same stack-map rule as mapOpcode: with a map, warn, set the warned flag and emit
                // opcode 20 with a kind-3 push; without one, log int.1 and abort.
                if (target.hasStackMap()) {
                    Object[] args = {target.getClassName().replace('/', '.'),
                            className.replace('/', '.') + "." + fieldName};
                    Log.reportWarning(insn.getLabel(), "warning.1", args);
                    target.getSettings().setWarned(true);
                    result = new WideValueInsn(20, value);
                    resolver.pushNew(3, entry);
                    break;
                }
                Object[] args = {target.getClassName().replace('/', '.'),
                        className.replace('/', '.') + "." + fieldName};
                Log.reportError(insn.getLabel(), "int.1", args);
                throw new ConverterUsageException();
            }

            default:
                throw new ConverterFatalError();
        }
    }

    /**
     * Filled once in the constructor and read only by mapOpcode.
     */
    private int[][] opcodeTable;
}
