/*
 * Turns one method-call instruction into a Java Card code attribute and keeps the converter's
 * operand-stack model in step with the call. translate first checks the parameter types from last
 * to first, then the return type. A JVM int or int-array descriptor either stops the conversion
 * with an error or, when the linker allows ints, logs a debug message and marks the package linker
 * prepared. It then lets convertArgs adjust the argument entries while they are still on the
 * stack, pops them, and builds a reference according to the opcode. argumentIndex serves the 185
 * case and memberRef the 183 case. Any return kind other than 9 is pushed back as the call's
 * result.
 */
package com.sun.javacard.converter.bytecode;

import com.sun.javacard.classfile.ClassEntry;
import com.sun.javacard.classfile.MethodEntry;
import com.sun.javacard.classfile.instruction.InvokeInstruction;
import com.sun.javacard.converter.ConverterUsageException;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.ConverterFatalError;
import com.sun.javacard.converter.util.Log;
import com.sun.javacard.export.ClassFileInfo;
import com.sun.javacard.classfile.ExportLoader;
import com.sun.javacard.export.ExportMethodInfo;
import com.sun.javacard.jcvm.ClassInfo;
import com.sun.javacard.jcvm.MethodInfo;
import com.sun.javacard.jcvm.code.Attribute;
import com.sun.javacard.jcvm.code.FieldRefAttribute;
import com.sun.javacard.jcvm.code.InterfaceRefAttribute;
import com.sun.javacard.jcvm.reference.ClassRef;
import com.sun.javacard.jcvm.reference.MemberReference;
import com.sun.javacard.jcvm.reference.MethodReference;
import com.sun.javacard.jcvm.reference.ReferenceFactory;
import com.sun.javacard.jcvm.reference.StaticMethodReference;
import com.sun.javacard.util.CardUtils;
import com.sun.javacard.util.NameAndType;

import java.lang.reflect.Modifier;

/**
 * Uses the inherited instruction, linker, stack, context and result members; each translate call
 * works on the instruction currently held by the base class and stores its output in result before
 * returning it.
 */
final class InvokeTranslator extends InstructionTranslator {

    //--------------------------------------
    // Constructor
    //--------------------------------------

    public InvokeTranslator(ConverterContext context, BlockContext bctx) {
        super(context, bctx);
    }

    //--------------------------------------
    // Methods
    //--------------------------------------

    @Override
    public final Attribute translate()
        throws ConverterException {
        // The instruction must be an InvokeInstruction; these casts throw ClassCastException for
        // any other instruction type.
        String className =
            ((InvokeInstruction)instruction).getClassName();
        String methodName =
            ((InvokeInstruction)instruction).getName();
        String descriptor =
            ((InvokeInstruction)instruction).getDescriptor();
        String[] types = CardUtils.parameterTypes(descriptor);
        String returnType = CardUtils.returnType(descriptor);
        // Parameters are scanned from last to first. With ints disallowed, the first "I" or "[I"
        // met ends translation, so only that one is reported. With ints allowed, each such
        // parameter logs its own debug line. For example, if parameterTypes yields S, I, [I, the
        // "[I" at index 2 is reported first.
        for(int i=types.length-1; i >= 0; i--) {
            if(types[i].equals("I") || types[i].equals("[I")){
                if(!linker.isIntAllowed()) {
                    // The message arguments are the converting class and the called member, both
                    // with slashes turned to dots; a call to foo on "a/b/C" gives "a.b.C.foo".
                    Object[] args = {linker.getClassName().replace('/', '.'),
                                    new String(
                                        className.replace('/', '.') +
                                        "." + methodName)};

                    Log.reportError(
                        instruction.getLineNumber(),
                        "int.2",
                        args);

                    // The error has already been logged with key int.2, so the exception carries
                    // no message of its own.
                    throw new ConverterUsageException();
                } else {
                    Object[] args = {linker.getClassName().replace('/', '.'),
                                    new String(
                                        className.replace('/', '.') +
                                        "." + methodName)};

                    Log.printDebug(
                        instruction.getLineNumber(),
                        "warning.2",
                        args);

                    // Setting prepared is repeated for every accepted int parameter; it is also
                    // repeated for an accepted int return type further down.
                    linker.getPackageLinker().setPrepared(true);
                }
            }
        }
        // The return type gets the same allow-or-fail treatment as the parameters, but with
        // message keys int.3 and warning.3.
        if(returnType.equals("I") || returnType.equals("[I")) {
            if(!linker.isIntAllowed()) {
                Object[] args = {linker.getClassName().replace('/', '.'),
                                 new String(
                                     className.replace('/', '.') +
                                     "." + methodName)};

                Log.reportError(
                    instruction.getLineNumber(),
                    "int.3",
                    args);

                throw new ConverterUsageException();
            } else {
                Object[] args = {linker.getClassName().replace('/', '.'),
                                 new String(
                                     className.replace('/', '.') +
                                     "." + methodName)};

                Log.printDebug(instruction.getLineNumber(),
                               "warning.3",
                               args);

                linker.getPackageLinker().setPrepared(true);
            }
        }

        // parameterKinds gives one kind per argument. The array both chooses the conversions and
        // sets how many entries to pop. The return kind decides whether anything is pushed
        // afterwards.
        int[] args = CardUtils.parameterKinds(descriptor); // Arguments
        int return_type = CardUtils.returnKind(descriptor); // Return type

        // Must run before the pops below, because convertArgs reaches each argument entry with
        // peek while it is still on the stack.
        convertArgs(args);

        // Pops one entry per argument kind, whatever the entry's size: three parameters remove
        // exactly three entries.
        for(int i=0; i < args.length; i++){
            stack.pop();
        }

        // The JVM opcode picks the reference form. Cases 185, 183 and 182 also pop the receiver
        // below the arguments, while 184 pops nothing more.
        int    ref_type    = ((InvokeInstruction)
                                instruction).getOpcode();
        ReferenceFactory rf = linker.getReferenceFactory();

        switch(ref_type) {
        /* Interface reference */
        case 185: {
            stack.pop(); // refernce instance

            ClassRef classRef =
                rf.getClassRef(className);

            // The index comes from argumentIndex, which reports and throws if the class or member
            // cannot be found.
            int index =
                argumentIndex(className,
                              methodName, descriptor);

            // The slot count is the parameter size plus one for the receiver; if parameterSize
            // returns 2, the attribute is built with 3.
            int descLength = CardUtils.parameterSize(descriptor) + 1;
            result =
                new FieldRefAttribute(142,
                                      descLength,
                                      classRef,
                                      index);

            // Kind 9 leaves the stack unchanged; any other kind pushes a new entry built by
            // pushReturn in the current context, so later translators see the call's result.
            if (return_type != 9){
                stack.pushReturn(return_type, context);
            }

            return result;
        }

        /* Static method reference */
        case 184: {
            // The static case takes its reference straight from the factory for the named class,
            // with no receiver to pop.
            StaticMethodReference smr =
                rf.getStaticMethodRef(
                    className,
                    methodName, descriptor);

            result =
                new InterfaceRefAttribute(141, smr);

            if (return_type != 9){
                stack.pushReturn(return_type, context);
            }

            return result;
        }

        /* non-static method reference */
        case 183: {
            stack.pop(); // refernce instance

            // memberRef decides between a static reference on className and a super reference on
            // the converting class.
            MemberReference mr =
                memberRef(
                    className,
                    methodName, descriptor);

            result =
                new InterfaceRefAttribute(140, mr);

            if (return_type != 9){
                stack.pushReturn(return_type, context);
            }

            return result;
        }

        /* virtual method reference */
        case 182: {
            stack.pop(); // reference instance

            MethodReference mr =
                rf.getVirtualMethodRef(
                    className,
                    methodName, descriptor);

            PackageLinker cp =
                linker.getPackageLinker();

            // Only calls into another class are checked, and only when the package linker can find
            // that class. The call fails with linking.26 when the method is neither declared there
            // nor covered by hasClassRef. It fails with linking.25 when the declared method's
            // getIndex flag is set. Classes that findClass cannot locate pass unchecked.
            if(!linker.getClassName().equals(mr.getClassName())) {
                ClassInfo classInfo = cp.findClass(mr.getClassName());
                if(classInfo!=null) {
                    MethodInfo methodInfo = classInfo.findMethod(mr.getName(),
                                                                 mr.getDescriptor());
                    // The message arguments are the package, the calling class, the method name
                    // and the target class, with class names in dotted form.
                    String[] linkArgs = {linker.getPackageName(),
                                         linker.getClassName().replace('/', '.'),
                                         mr.getName(),
                                         mr.getClassName().replace('/', '.')};
                    if (methodInfo == null && !classInfo.hasClassRef(mr.getName(),
                                                                 mr.getDescriptor())) {
                        Log.reportError(instruction.getLineNumber(), "linking.26", linkArgs);
                        throw new ConverterUsageException();
                    } else if(methodInfo != null && methodInfo.getIndex()) {
                        Log.reportError(instruction.getLineNumber(), "linking.25", linkArgs);
                        throw new ConverterUsageException();
                    }
                }
            }

            result =
                new InterfaceRefAttribute(139, mr);
            if (return_type != 9){
                stack.pushReturn(return_type, context);
            }

            return result;
        }

        // Only the four call opcodes above are handled; any other opcode reaching this translator
        // is an internal error.
        default: throw new ConverterFatalError();
        }
    }

    /**
     * Creates a member reference.
     * @param className Class name.
     * @param methodName Method name.
     * @param methodType Method descriptor.
     * @return Reference to class member.
     */
    private MemberReference memberRef(String className,
                                      String methodName,
                                      String methodType) {

        ReferenceFactory rf = linker.getReferenceFactory();

        // Constructors and private methods of the class being converted become static method
        // references on className. Every other call becomes a super reference.
        boolean reference = false;
        if (methodName.equals("<init>")) { // constructor
            reference = true;
        } else {
            // A match needs the same name, the same descriptor and private access among the
            // converting class's own methods. A non-private method with the same signature falls
            // to the super branch.
            ClassEntry cid = linker.getClassContext().getClassEntry();
            MethodEntry method[] = cid.getMethods();
            for (int i=0; i<method.length; i++) {
                int access = method[i].getAccessFlags();
                if (Modifier.isPrivate(access)) {
                    if (method[i].getName().equals(methodName) &&
                        method[i].getDescriptor().equals(methodType)) {
                        reference = true;
                        break;
                    }
                }
            }
        }

        String cn;
        if(reference) {
            cn = className;
            return rf.getStaticMethodRef(
                         cn, methodName, methodType);
        }
        else {
            ClassEntry cid = linker.getClassContext().getClassEntry();
            // The super reference is built on the converting class's name, not on className from
            // the instruction.
            cn = cid.getClassName();
            return rf.getSuperMethodRef(
                         cn, methodName, methodType);
        }
    }


    /**
     * Convert the arguments of the method which are marked
     * as to be converted.
     * @param args array of integers indicating the needed conversions.
     * @exception ConverterUsageException Indicates problems with conversion of arguments.
     */
    private void convertArgs(int[] args)
        throws ConverterUsageException {

        // Kinds are walked from the last parameter to the first, and index = length - i gives each
        // parameter's stack depth. With three kinds, i = 2 peeks depth 1 (the top) and i = 0 peeks
        // depth 3.
        for (int i=args.length-1; i>=0; i--) {

            int index = args.length - i;
            StackEntry entry =
                stack.peek(index);

            switch(args[i]) {
            case 1: {
                // For kind 1, an entry of type 3 is only marked converted in pool mode 0. In any
                // other mode it is an error naming the parameter.
                if (entry.getType() == 3) {
                    if(linker.getPool().getMode() == 0) {
                        entry.setConverted(true);
                    }
                    else {
                        // The position is the zero-based parameter index i, rendered as text.
                        String[] args_ = {linker.getClassName().replace('/', '.'),
                                          "" + i};

                        Log.reportError(
                            instruction.getLineNumber(),
                            "conversion.21",
                            args_);

                        throw new ConverterUsageException();
                    }
                }
                break;
            }
            case 2: {
                // Kind 2 follows exactly the same rule as kind 1.
                if (entry.getType() == 3) {
                    if(linker.getPool().getMode() == 0) {
                        entry.setConverted(true);
                    }
                    else {
                        String[] args_ = {linker.getClassName().replace('/', '.'),
                                          "" + i};

                        Log.reportError(
                            instruction.getLineNumber(),
                            "conversion.21",
                            args_);

                        throw new ConverterUsageException();
                    }
                }
                break;
            }
            case 3: {
                // For kind 3, any entry not already of type 3 is converted in place; an entry of
                // type 3 is left as is.
                if(!(entry.getType() == 3)) {
                    entry.convert();
                }
                break;
            }
            // Other kinds need no conversion and leave the entry untouched.
            default: break;
            }
        }
    }

    /**
     * Calculates the index of a field or method within
     * the corresponding class info.
     */
    private int argumentIndex(String className,
                              String name, String descriptor)
        throws ConverterException {

        PackageLinker cp =
            linker.getPackageLinker();
        String packageName = cp.getClassPool().getPackageName();
        // Classes in the package being converted are resolved through the package linker, and the
        // index is a position in the class's field name-and-type table. Classes of other packages
        // are resolved through the export repository, and the index is the exported method's
        // descriptor index.
        if (CardUtils.packageOf(className)
            .equals(packageName)) {
            ClassInfo cd = cp.findClass(className);
            if (cd == null) {
                String[] args = {linker.getClassName().replace('/', '.'),
                                 className.replace('/', '.')};
                Log.reportError(instruction.getLineNumber(),
                                "linking.21", args);
                throw new ConverterUsageException();
            }
            // The first entry matching both name and descriptor wins; a match at position 2
            // returns 2.
            NameAndType fields[] = cd.getFields().getNameAndTypes();
            for (int i=0; i<fields.length; i++) {
                if (fields[i].getName().equals(name) &&
                    fields[i].getDescriptor().equals(descriptor)) {
                    return i;
                }
            }
            // Falling out of the loop means no entry matched, which is reported under linking.17.
            String[] args = {linker.getClassName().replace('/', '.'),
                             CardUtils.methodSignature(name, descriptor),
                             className.replace('/', '.')};
            Log.reportError(instruction.getLineNumber(),
                            "linking.17", args);
            throw new ConverterUsageException();
        } else {
            ExportLoader repo = cp.getRepository();
            ClassFileInfo cd = repo.findExportClass(className);
            // A class missing from the export repository is reported with a description of its
            // package.
            if (cd == null) {
                String[] args = {linker.getClassName().replace('/', '.'),
                                 className.replace('/', '.'),
                                 CardUtils.describePackage(
                                     CardUtils.packageOf(className))};
                Log.reportError(instruction.getLineNumber(),
                                "linking.20", args);
                throw new ConverterUsageException();
            }
            ExportMethodInfo methodInfo = cd.findMethod(name, descriptor);
            // A missing method uses the same message key as a missing class, with the method
            // signature added to the arguments.
            if (methodInfo == null) {
                String[] args = {linker.getClassName().replace('/', '.'),
                                 CardUtils.methodSignature(name, descriptor),
                                 className.replace('/', '.'),
                                 CardUtils.describePackage(
                                     CardUtils.packageOf(className))};
                Log.reportError(instruction.getLineNumber(),
                                "linking.20", args);
                throw new ConverterUsageException();
            }
            return methodInfo.getDescriptorIndex();
        }
    }
}
