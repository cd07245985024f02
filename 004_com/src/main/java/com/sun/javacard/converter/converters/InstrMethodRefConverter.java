/*
 * Converts a Java method-invocation instruction into its Java Card form and keeps the converter's
 * simulated operand stack in step. convert first checks the descriptor for int use, matches the
 * argument stack entries to the parameter types, and pops the arguments. It then branches on the
 * opcode: it pops the receiver if there is one, adds a constant-pool reference, builds the Java
 * Card instruction and pushes the return type unless it is void. invokespecial resolves its
 * reference through getMethodRef, invokeinterface needs a token from getMethodToken, and
 * invokevirtual is checked by checkRef; each failure is reported through Notifier before a
 * ConversionException is thrown.
 */
package com.sun.javacard.converter.converters;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.classfile.JClassFile;
import com.sun.javacard.classfile.JMethod;
import com.sun.javacard.classfile.instructions.JInstrMethodRef;
import com.sun.javacard.converter.ConversionException;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantPool;
import com.sun.javacard.jcfile.constants.JcConstantStaticMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantVirtualMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrInterfaceRef;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;

class InstrMethodRefConverter extends InstructionConverter {
    
    public InstrMethodRefConverter(InstrContainer instr_container,
				  MethodConverter method_converter) {
	super(instr_container, method_converter);
    }

    @Override
    public JcInstruction convert() throws Exception {
	JInstrMethodRef java_instr = (JInstrMethodRef) this.java_instr;
	String cname = java_instr.getClassName();
	String mname = java_instr.getMethodName();
	String desc = java_instr.getDescriptor();

	// Runs before any stack change, so a rejected int descriptor leaves the operand stack as it
	// was.
	checkParamAndReturnTypes(cname, mname, desc);

	int[] params = MethodDescriptor.getParamTypes(desc);
	int ret = MethodDescriptor.getReturnType(desc);

	// Must come before the pops below, because it peeks at and may roll back the argument entries
	// while they are still on the stack.
	checkParamTypesAgainstStackEntryTypes(params);
	// Remove parameters from operand stack
	for (int i : params) {
	    // Pops one stack entry per element of params; the loop variable itself is unused.
	    operand_stack.pop();
	}

	int opc = java_instr.getOpcode();
	JcConstantPool cpool = method_converter.getJcConstantPool();
	JcConstantVirtualMethodRef vmref;
	JcConstantStaticMethodRef smref;
	JcConstantClassRef cref;
	int nparams;
	int token;

	switch (opc) {
	case 182: // invokevirtual
	    // Pops the object reference that sits below the arguments; invokestatic has no receiver
	    // and skips this.
	    operand_stack.pop();
	    vmref = cpool.addConstantVirtualMethodRef(cname, mname, desc);
	    // Check that the virtual method referenced within the same
	    // package actually resolves.
	    checkRef(vmref);
	    // Java Card virtual invocation is emitted as opcode 139 with the pool reference as its
	    // operand.
	    jc_instr = new JcInstrMethodRef(139, vmref);
	    // Push return value, if needed (9 = void)
	    if (ret != 9)
		operand_stack.push(ret, instr_container);

	    return jc_instr;

	case 183: // invokespecial
	    operand_stack.pop();
	    // getMethodRef decides whether this call becomes a static or a super method reference.
	    JcConstantMethodRef ref = getMethodRef(cname, mname, desc);

	    jc_instr = new JcInstrMethodRef(140, ref);
	    // Push return value, if needed (9 = void)
	    if (ret != 9)
		operand_stack.push(ret, instr_container);

	    return jc_instr;

	case 184: // invokestatic
	    smref = cpool.addConstantStaticMethodRef(cname, mname, desc);
	    jc_instr = new JcInstrMethodRef(141, smref);
	    // Push return value, if needed (9 = void)
	    if (ret != 9)
		operand_stack.push(ret, instr_container);

	    return jc_instr;

	case 185: // invokeinterface
	    // pop reference to interface (this is missing from the
	    // bytecode descriptor)
	    operand_stack.pop();

	    // add class ref
	    cref = cpool.addConstantClassRef(cname);

	    // number of parameters, including 'this'
	    nparams = MethodDescriptor.getParamSize(desc) + 1;

	    // method token
	    token = getMethodToken(cname, mname, desc);

	    // The interface form carries the argument count, class reference and method token instead
	    // of a pool method reference; for example, if getParamSize returns 2, nparams is 3 once
	    // the receiver is counted.
	    jc_instr = new JcInstrInterfaceRef(142, nparams, cref, token);

	    // Push return value, if needed (9 = void)
	    if (ret != 9)
		operand_stack.push(ret, instr_container);
		
	    return jc_instr;

	default:
	    // Any other opcode means a non-invoke instruction reached this converter.
	    throw new ConverterInternalError();
	}
    }

    /**
     * Builds the pool reference for invokespecial. Constructors always become static method
     * references on cname. A call whose name and descriptor match a private method declared in the
     * class being converted also becomes static. Every other call becomes a super method
     * reference, and that reference is made on the current class's name, not on cname.
     */
    private JcConstantMethodRef getMethodRef(String cname, String mname, String desc) {
	JcConstantPool cpool = method_converter.getJcConstantPool();
	JcConstantMethodRef ref;

	// Handle new as static method, not super method
	if (mname.equals("<init>"))
	    ref = cpool.addConstantStaticMethodRef(cname, mname, desc);
	else {
	    // Handle calls to private methods in current class as
	    // static calls, not super calls.
	    JClassFile jclass = method_converter.getClassConverter().getJavaClass();
	    boolean found = false;
	    // Linear scan of the current class's methods; only private ones can match, whether or not
	    // they are static.
	    for (JMethod m : jclass.getMethods()) {
		// Ignore ACC_STATIC atribute, because this method can be
		// invoked statically.
		if (Modifier.isPrivate(m.getAccessFlags())) {
		    // See if the method matches the referenced one.
		    String name = m.getMethodName();
		    String sig = m.getMethodDescriptor();
		    if (name.equals(mname) && sig.equals(desc)) {
			found = true;
			break;
		    }
		}
	    }
	    if( found ) {
		ref = cpool.addConstantStaticMethodRef(cname, mname, desc);
	    } else {
		// Uses the name of the class being converted, so the super call is resolved from this
		// class rather than from cname.
		ref = cpool.addConstantSuperMethodRef(jclass.getClassName(), mname, desc);
	    }
	}

	return ref;
    }

    // Report any use of the 'int' param/return type; fail if 'int'
    // is not supported.
    private void checkParamAndReturnTypes(String cname, String mname, String desc) 
	throws Exception {
	String[] params = MethodDescriptor.getParamDescriptors(desc);
	String ret = MethodDescriptor.getReturnDescriptor(desc);
	
	for (int i = (params.length - 1); i >= 0; i--) {
	    
	    if (params[i].equals("I") || params[i].equals("[I")) { 
		if (!method_converter.isIntSupported()) {
		    Object args[] = { method_converter.getClassName().replace('/', '.'), 
				      new String(cname.replace('/', '.') + "." + mname)};
		    Notifier.error(java_instr.getSourceLineNumber(), "int.2", args);
		    throw new ConversionException();
		} else {
		    Object args[] = { method_converter.getClassName().replace('/', '.'),
				      new String(cname.replace('/', '.') + "." + mname)};
		    Notifier.progress(java_instr.getSourceLineNumber(), "warning.2", args);
		    method_converter.getPackageConverter().setIntFlag(true);
		}
	    }
	}
	// Same rule for the return descriptor, reported as int.3 or warning.3.
	if (ret.equals("I") || ret.equals("[I")) { 
	    if (!method_converter.isIntSupported()) {
		Object args[] = { method_converter.getClassName().replace('/', '.'),
				  new String(cname.replace('/', '.') + "." + mname)};
		Notifier.error(java_instr.getSourceLineNumber(), "int.3", args);
		throw new ConversionException();
	    } else {
		Object args[] = { method_converter.getClassName().replace('/', '.'),
				  new String(cname.replace('/', '.') + "." + mname)};
		Notifier.progress(java_instr.getSourceLineNumber(), "warning.3", args);
		method_converter.getPackageConverter().setIntFlag(true);
	    }
	}
    }

    // Converts stack entries types to param types,
    // if param type is ambiguous
    private void checkParamTypesAgainstStackEntryTypes(int[] params) 
	throws Exception {
	// Parameters are scanned from last to first. index = params.length - i maps the last parameter
	// to peek(1), the top of the stack, and the first to peek(length); with three parameters, i=2
	// peeks 1 and i=0 peeks 3. Type codes are 1 byte, 2 short and 3 int; any other code is left
	// unchanged.
	OperandStackEntry stack_entry;

	// Locate the types of the parameter
	for (int i = (params.length - 1); i >= 0; i--) {
	    int index = params.length - i;
	    stack_entry = operand_stack.peek(index);
	    switch(params[i]) {
	    case 1: // byte
		// An int entry passed to a byte parameter can only be rolled back when the method defines
		// no local variables; otherwise conversion.21 is reported with the parameter position i.
		if (stack_entry.getType() == 3) {
		    if (method_converter.getLocalVariableConverter().getDefinedLocalVariablesSize() == 0) {
			// perform roll back
			stack_entry.rollBack(true);
		    } else {
			Object[] args = { method_converter.getClassName().replace('/', '.'),
			    "" + i};
			Notifier.error(java_instr.getSourceLineNumber(), "conversion.21", args);
			throw new ConversionException();
		    }
		}
		break;
	    case 2: // short
		// Same rule as byte: roll back an int entry only when no local variables are defined, else
		// report conversion.21.
		if (stack_entry.getType() == 3) {
		    if (method_converter.getLocalVariableConverter().getDefinedLocalVariablesSize() == 0) {
			// perform roll back
			stack_entry.rollBack(true);				
		    } else {
			Object[] args = { method_converter.getClassName().replace('/', '.'),
			    "" + i};
			Notifier.error(java_instr.getSourceLineNumber(), "conversion.21", args);
			throw new ConversionException();
		    }
		}
		break;
	    case 3: // int
		// An int parameter fed by a non-int entry has that entry rolled back so it yields an int.
		if (stack_entry.getType() != 3)
		    stack_entry.rollBack();
		break;
	    }
	}	
    }

    /** Find the virtual method token in the referenced class of this
     * package or in the export file, resp.
     */
    private int getMethodToken(String cname, String mname, String desc) 
	throws Exception {
	// Finds the token for invokeinterface. For a class in the current package, the token is the
	// position of the name-and-descriptor match in that class's public method table; a match at
	// position 2 gives token 2. An absent class reports linking.21 and an absent method reports
	// linking.17. For another package, the class and method come from its export file, and either
	// one missing reports linking.20.
	PackageConverter pconv = method_converter.getPackageConverter();
	String cur_package = pconv.getJcPackage().getPackageName();

	if (Names.getPackageName(cname).equals(cur_package)) {
	    JcClass ref_jclass = pconv.getJcClass(cname);
	    if (ref_jclass == null) {
		String[] args = { method_converter.getClassName().replace('/', '.'),
		    cname.replace('/', '.') };
		Notifier.error(java_instr.getSourceLineNumber(), "linking.21", args);
		throw new ConversionException();
	    }
	    MethodDefinition[] pulic_mtable = ref_jclass.getPublicMethodTable().getMethods();
	    for (int i = 0; i < pulic_mtable.length; i++) {
		if (pulic_mtable[i].getMethodName().equals(mname) &&
		    pulic_mtable[i].getMethodDescriptor().equals(desc)) {
		    return i;
		}
	    }
	    String[] args = { 
		method_converter.getClassName().replace('/', '.'),
		Names.getMethodNameInJavaStyle(mname, desc),
		cname.replace('/', '.') };
	    Notifier.error(java_instr.getSourceLineNumber(), "linking.17", args);
	    throw new ConversionException();
	} else {
	    // Classes outside the current package are resolved only through the export file manager.
	    EfClass cls = pconv.getExportFileManager().getClass(cname);
	    if (cls == null) {
		String[] args = { method_converter.getClassName().replace('/', '.'),
		    cname.replace('/', '.'), 
		    Names.getExportFileName(Names.getPackageName(cname)) };
		Notifier.error(java_instr.getSourceLineNumber(), "linking.20", args);
		throw new ConversionException();
	    }
	    
	    EfMethod mtd = cls.getMethod(mname, desc);
	    if (mtd == null) {
		String[] args = { method_converter.getClassName().replace('/', '.'),
		    Names.getMethodNameInJavaStyle(mname, desc),	
		    cname.replace('/', '.'),
		    Names.getExportFileName(Names.getPackageName(cname)) };
		Notifier.error(java_instr.getSourceLineNumber(), "linking.20", args);
		throw new ConversionException();
	    }
	    return mtd.getMethodToken();
	}
    }

    // After method resolution, make sure that if we've resolved to a
    // method in the same package, the method actually exists and is
    // not private.
    private void checkRef(JcConstantVirtualMethodRef ref) throws Exception {
	// Skips the check when the target is the class being converted or is not found among this
	// package's converted classes. Otherwise it reports linking.26 if the method is neither
	// declared in the target nor a virtual method of it, and linking.25 if the declared method is
	// private.
	JcClass ref_jclass;
        if (method_converter.getClassName().equals(ref.getClassName())) {
            // Method reference on your own class; nothing to check here.
            return;
        } else {
            // Reference on another class; double check that the method is OK
            
            ref_jclass = method_converter.getPackageConverter().getJcClass(ref.getClassName());
            if (ref_jclass == null) {
                // Ref class is not in this package
                return;
            }
            JcMethod mref = ref_jclass.getMethod(ref.getMethodName(), ref.getDescriptor());
            // A method that is not declared in the target can still be accepted when
            // hasVirtualMethod finds it.
            if ((mref == null) && (!ref_jclass.hasVirtualMethod(ref.getMethodName(), 
                                                                ref.getDescriptor()))) {
                String[] args = { method_converter.getMethodName(),
                                  method_converter.getClassName().replace('/','.'),
                                  ref.getMethodName(), 
                                  ref.getClassName().replace('/','.') };
	        Notifier.error(java_instr.getSourceLineNumber(), "linking.26", args);
	        throw new ConversionException();                 
            }
            if ((mref != null) && mref.isPrivate()) {
                String[] args = { method_converter.getMethodName(),
                                  method_converter.getClassName().replace('/','.'),
                                  ref.getMethodName(), 
                                  ref.getClassName().replace('/','.') };
	        Notifier.error(java_instr.getSourceLineNumber(), "linking.25", args);
	        throw new ConversionException();                  
            }
        }
    }
}
