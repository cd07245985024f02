/*
 * Turns the last message key of a chained verifier exception into readable text for locating its
 * source. For the constant pool key it resolves the offending external reference through the
 * import component and the export registry to a method name and a class name and fills them into
 * the message. The class key is formatted without arguments, and any other key gives a
 * not-supported message.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.exportfile.ExportClass;
import com.sun.javacard.classfile.ExportFile;
import com.sun.javacard.exportfile.ExportMethod;
import com.sun.javacard.exportfile.ExportRegistry;
import com.sun.javacard.jcasm.Aid;
import com.sun.javacard.offcardverifier.ChainedVerifierException;
import com.sun.javacard.offcardverifier.ConstantPoolRef;

/**
 * ComponentDescriber describes a verification error so that its source
 * may be located.
 */

public final class ComponentDescriber extends Describer {

    /**
     * The exception whose message chain and source object drive toString.
     */
    private ChainedVerifierException context;

    public ComponentDescriber(ChainedVerifierException cve, CapComponents caps, ExportRegistry exports) {
	super(caps, exports);
	context = cve;
    }

    @Override
    public final String toString() {

	// Only the last message of the chain is examined. The cast assumes every message is a String.
	String errMsg = (String) context.getMessages().lastElement();

	if (errMsg.equals("ConstantPoolComponent.9")) {

	    String methodName;
	    if (context.getSource() instanceof ConstantPoolRef) {

		ConstantPoolRef ms = (ConstantPoolRef) context.getSource();
		// Only an external reference with tag 6 is resolved to a name. Any other source, or any
		// other reference, yields the formatted "unknown" text.
		if (ms.getTag() == 6 && 
		    ms.isExternal()) {

		    int packageToken = ms.getPackageToken();
		    int classToken = ms.getClassToken();
		    int methodToken = ms.getMemberToken();
		    // The package token selects an imported AID, and the AID value keys the export file.
		    // The class token and then the member token narrow the lookup down to the method.
		    Aid aid = components.imports.getPackage(packageToken);
		    ExportFile exportFile = exports.getExportFile(aid.getValue());
		    ExportClass exportClass = exportFile.getClassInfo(classToken);
		    ExportMethod exportMethod = exportClass.getMethod(methodToken);
		    methodName = exportMethod.getName();

		} else {
		    methodName = Messages.formatMessage("unknown");
		}
	    } else {
		methodName = Messages.formatMessage("unknown");
	    }

	    String className;
	    // The same lookup runs a second time, stopping at the class, to obtain the class name.
	    if (context.getSource() instanceof ConstantPoolRef) {

		ConstantPoolRef ms = (ConstantPoolRef) context.getSource();
		if (ms.getTag() == 6 && 
		    ms.isExternal()) {

		    int packageToken = ms.getPackageToken();
		    int classToken = ms.getClassToken();
		    ms.getMemberToken();
		    Aid aid = components.imports.getPackage(packageToken);
		    ExportFile exportFile = exports.getExportFile(aid.getValue());
		    ExportClass exportClass = exportFile.getClassInfo(classToken);
		    className = exportClass.getName();

		} else {
		    className = Messages.formatMessage("unknown");
		}
	    } else {
		className = Messages.formatMessage("unknown");
	    }

	    return Messages.formatMessageWithArgs("ConstantPoolComponent.9", methodName, className);
	}

	if (errMsg.equals("ClassComponent.11")) {
	    return Messages.formatMessage("ClassComponent.11");
	}

	// Every key other than the two handled above falls through to here.
	return Messages.formatMessage("Not_supported");
    }
}
