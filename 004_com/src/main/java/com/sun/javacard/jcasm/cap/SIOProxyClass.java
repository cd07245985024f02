/*
 * Generates the Java source text of one proxy class that extends ClassicSIOProxy and implements a
 * set of shareable interfaces, forwarding every interface method to getSIO() inside a block
 * synchronized on CLASSIC_APPLET_CONTAINER_MUTEX. The constructor stores the
 * interface-to-signature table and at once calls formatClass, which builds the imports, the class
 * header and one method per distinct signature, and caches the whole text for toBinary to write.
 * formatMethodEntry routes each signature. Methods with object-typed values go through
 * formatMethodsWithGetInstance and getReturnPrototype, which add processParam/processReturn
 * wrapping and a try block. All others go through formatMethods. Signatures shared by several
 * interfaces are dispatched at run time with an instanceof chain built from duplicate_sig_SIs.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SIOProxyClass {

	/**
	 * Header text that formatClass places first in every generated source.
	 */
	static String COPYRIGHT = "/* \n"
			+ " * Copyright (c) 2009 Example Vendor Corp. \n"
			+ " * All rights reserved. \n" + " * Use is subject to license terms. \n"
			+ " */\n";
	String package_name;
	/**
	 * Import lines for the generated source; formatImports rebuilds this vector from scratch, so
	 * it only holds valid content after formatClass has run.
	 */
	Vector<String> imports; // String
	String proxy_name; // Class name
	// All SIs referenced by all of the SIs represented by this proxy class.
	Vector<String> all_ref_SIs; // String
	// Map from duplicate SI signatures to the list of SIs which have that
	// signature
	// Map<String<sig>, Vector<String><SI name>>
	Map<String, Vector<String>> duplicate_sig_SIs;
	// Map from the External SIs represented by this proxy class to
	// corresponding method signatures
	// Hash Table of SI name to Vector (String signature)
	Hashtable<String, Vector<String>> si_method_signatures;
	/**
	 * Complete generated source text, filled in by formatClass during construction and read by
	 * toBinary.
	 */
	String formattedSIOProxyClass = null;

	/**
	 * Construct an in memory data structure that formats a CJVM Proxy Shareable
	 * interface class.
	 */
	public SIOProxyClass(String package_name, Vector<String> all_ref_SIs,
			Map<String, Vector<String>> duplicate_sig_SIs, String name,
			Hashtable<String, Vector<String>> si_method_signatures) {
		this.proxy_name = name;
		// Slash-separated package names become dotted and get a proxy subpackage, e.g.
		// com/acme/app becomes com.acme.app.proxy.
		this.package_name = package_name.replaceAll("/", ".") + ".proxy";
		// No copy is made: the field refers to the caller's vector, so the append below also
		// changes the vector that was passed in.
		this.all_ref_SIs = all_ref_SIs;

		// The SIO is always one of the SIs referenced
		this.all_ref_SIs.addElement("javacard/framework/Shareable");

		this.duplicate_sig_SIs = duplicate_sig_SIs;
		this.si_method_signatures = si_method_signatures;
		// Formatting is done eagerly, so every instance already holds its finished text when
		// construction returns.
		formatClass();
	}

	/**
	 * Collects the imports the generated class needs: the base class, every implemented interface
	 * in dotted form, and every class type used as a return or parameter type of any implemented
	 * signature. Each entry is added only once, checked with a linear contains.
	 */
	private void formatImports() {
		imports = new Vector<String>();
		// Add mandatory imports
		imports.addElement("lorvozo.framework.ClassicSIOProxy");

		// Add Java imports for all SIs
		Enumeration si_names = si_method_signatures.keys();
		while (si_names.hasMoreElements()) {
			String siName = (String) si_names.nextElement();
			String qualifiedSiName = siName.replaceAll("/", ".");
			if (!imports.contains(qualifiedSiName))
				imports.addElement(qualifiedSiName);
			Vector<String> signatures = si_method_signatures.get(siName);
			Enumeration signatures_enum = signatures.elements();
			while (signatures_enum.hasMoreElements()) {
				String signature = (String) signatures_enum.nextElement();
				String descriptor = MethodDescriptor
						.getMethodDescriptorFromSignature(signature);
				String ret_descriptor = MethodDescriptor
						.getReturnDescriptor(descriptor);
				String[] param_descriptors = MethodDescriptor
						.getParamDescriptors(descriptor);

				// Array descriptors are reduced to their element type, so a method returning a
				// two-dimensional array of a class still imports that class; e.g. [[Lp/Foo; is
				// reduced to Lp/Foo;.
				String base_ret_descriptor = ret_descriptor;
				while (base_ret_descriptor.startsWith("["))
					base_ret_descriptor = base_ret_descriptor.substring(1);
				// Type 10 is an object (class) type
				int type = DataType.getType(base_ret_descriptor);
				if (type == 10) {
					String ret_type = Names.getTypeStringInJavaStyle(base_ret_descriptor);
					if (!imports.contains(ret_type))
						imports.add(ret_type);
				}

				// Parameters get the same treatment as the return type: arrays are reduced to
				// their element type, which is imported only when it is a class type.
				for (int i = 0; i < param_descriptors.length; i++) {
					String base_param_descriptor = param_descriptors[i];
					while (base_param_descriptor.startsWith("["))
						base_param_descriptor = base_param_descriptor.substring(1);
					type = DataType.getType(base_param_descriptor);
					if (type == 10) {
						String param_type = Names.getTypeStringInJavaStyle(base_param_descriptor);
						if (!imports.contains(param_type))
							imports.add(param_type);
					}
				}
			}
		}
	}

	public String getClassName() {
		return proxy_name;
	}

	public void formatClass() {
		StringBuffer sb = new StringBuffer();
		sb.append(COPYRIGHT);
		sb.append("package " + package_name + ";" + "\n\n");

		// This call must come before the loop below, because the loop reads the vector that this
		// call replaces.
		formatImports();
		Iterator i = imports.iterator();
		while (i.hasNext()) {
			sb.append("import " + i.next() + ";" + "\n");
		}
		sb.append("\n");
		sb.append("public class " + proxy_name + " " + "extends "
				+ "ClassicSIOProxy" + " \n");

		// Add implements java style SIs
		sb.append("                    " + "implements ");
		Enumeration e = si_method_signatures.keys();
		while (e.hasMoreElements()) {
			String element = (String) e.nextElement();
			sb.append(Names.getClassName(element, '/'));
			if (e.hasMoreElements())
				sb.append(", ");
			else
				sb.append(" {\n");
		}

		// Methods are emitted in the same key enumeration order used for the implements list. A
		// signature shared by several SIs in this proxy is emitted only once.
		Enumeration signatures;
		// Tracks signatures already written. The first interface in key order that declares a
		// signature is the one passed on as name.
		Vector<String> emitted_signatures = new Vector<String>();
		Enumeration si_names = si_method_signatures.keys();
		while (si_names.hasMoreElements()) {
			String name = (String) si_names.nextElement();
			signatures = si_method_signatures.get(name).elements();
			while (signatures.hasMoreElements()) {
				String signature = (String) signatures.nextElement();
				if (emitted_signatures.contains(signature))
					continue;
				emitted_signatures.addElement(signature);
				formatMethodEntry(sb, name, signature);
			}
		}

		sb.append("}\n");
		formattedSIOProxyClass = sb.toString();
	}

	/**
	 * Writes the cached text in the platform default charset. This relies on formatClass having
	 * run, which the constructor ensures.
	 */
	public void toBinary(DataOutputStream dos) throws IOException {
		dos.write(formattedSIOProxyClass.getBytes());
	}

	/**
	 * Chooses the stub shape. If the return type or any parameter descriptor reports type 10, the
	 * wrapped stub with a try block is used; otherwise the plain forwarding stub is used.
	 * Descriptors are tested as given, without the array stripping done in formatImports.
	 */
	private void formatMethodEntry(StringBuffer sb, String name, String signature) {
		// Add method stub: Build out full method signature
		boolean containsObjectType = false;
		String descriptor = MethodDescriptor
				.getMethodDescriptorFromSignature(signature);
		if (DataType.getType(MethodDescriptor.getReturnDescriptor(descriptor)) == 10) 
			containsObjectType = true;
			
		String[] param_descriptors = MethodDescriptor
				.getParamDescriptors(descriptor);
		for (int i = 0; i < param_descriptors.length; i++) {
			if (DataType.getType(param_descriptors[i]) == 10)
				containsObjectType = true;
		}

		if (containsObjectType == true) {
			formatMethodsWithGetInstance(sb, name, signature);
		} else
			formatMethods(sb, name, signature);
	}

	/**
	 * Writes a method whose body is a try block around the synchronized forwarding call from
	 * getReturnPrototype. The try is closed by catch clauses that turn ClassNotFoundException and
	 * InstantiationException into RuntimeException.
	 */
	private void formatMethodsWithGetInstance(StringBuffer sb, String name,
			String signature) {
		// Get descriptor
		String descriptor = MethodDescriptor
				.getMethodDescriptorFromSignature(signature);
		// Get ret type
		String return_desc = MethodDescriptor.getReturnDescriptor(descriptor);
		String return_type = Names.getTypeStringInJavaStyle(return_desc);
		String shortReturnTypeClassName = Names.getClassName(return_type, '.');

		String method_prototype = this.getMethodPrototypeTyped(signature);

		sb.append("\n");
		sb.append("    " + "public " + shortReturnTypeClassName + " "
				+ method_prototype + " {\n");

		sb.append("        " + "try {" + "\n");
		sb.append("            " + "synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {" + "\n");

		// The returned text also closes the synchronized block, so the catch clause can be
		// appended directly afterward.
		sb.append(getReturnPrototype(name, signature));

		sb.append("        " + "} catch (ClassNotFoundException e) {" + "\n");
		sb.append("            " + "throw new RuntimeException(\"SIO Synchronization Proxy Error: Class Not Found\");" + "\n");
		sb.append("        " + "} catch (InstantiationException e) {" + "\n");
		sb.append("            " + "throw new RuntimeException(\"SIO Synchronization Proxy Error: Instantiation Exception\");" + "\n");
		sb.append("        " + "}" + "\n");
		sb.append("    }\n");
	}

	/**
	 * Builds the declaration form of the method with numbered parameter names. For example, two
	 * parameters give m(T1 param1, T2 param2), where each T is the Java-style type name passed
	 * through Names.getClassName with a dot separator.
	 */
	private String getMethodPrototypeTyped(String signature) {
		// Get name
		String methodName = MethodDescriptor
				.getMethodNameFromSignature(signature);
		// Get descriptor
		String descriptor = MethodDescriptor
				.getMethodDescriptorFromSignature(signature);
		// Get param types
		String[] param_descriptors = MethodDescriptor
				.getParamDescriptors(descriptor);

		StringBuffer return_prototype = new StringBuffer();
		return_prototype.append(methodName + "(");

		// Append params w. type metadata
		for (int j = 0; j < param_descriptors.length; j++) {
			String param_type = Names.getTypeStringInJavaStyle(param_descriptors[j]);
			String shortParamTypeClassName = Names.getClassName(param_type, '.');

			return_prototype.append(shortParamTypeClassName + " ");
			return_prototype.append("param" + (j + 1));

			if (j != param_descriptors.length - 1)
				return_prototype.append(", ");
		}

		return_prototype.append(")");
		return return_prototype.toString();
	}

	/**
	 * Builds the call form used inside the forwarding body. It uses the same param1..paramN names
	 * as getMethodPrototypeTyped, but each class-typed argument is cast and passed through
	 * processParam. For a primitive first parameter and a second parameter of class C, the result
	 * is m(param1, (C)processParam(param2)).
	 */
	private String getMethodPrototype(String methodName,
			String[] param_descriptors) {
		StringBuffer return_prototype = new StringBuffer();
		return_prototype.append(methodName + "(");
		for (int j = 0; j < param_descriptors.length; j++) {
			String param_type = Names
					.getTypeStringInJavaStyle(param_descriptors[j]);
			// Dots become slashes so the shortening below can use the slash separator, the same
			// way getReturnPrototype shortens return types.
			param_type = param_type.replace('.', '/');

			boolean isClass = false;
			if (DataType.getType(param_descriptors[j]) == 10) {
				isClass = true;
			}
			if (isClass) {
				String shortParamTypeClassName = Names.getClassName(param_type, '/');
				return_prototype.append("("+shortParamTypeClassName+")processParam(");
			}
			return_prototype.append("param" + (j + 1));
			if (isClass)
				return_prototype.append(")");
			if (j != param_descriptors.length - 1)
				return_prototype.append(", ");
		}
		return_prototype.append(")");
		return return_prototype.toString();
	}

	/**
	 * Builds the call to the SIO inside the synchronized block, wrapping object
	 * parameters and return values with processParam/processReturn.
	 */
	private String getReturnPrototype(String name, String signature) {
		StringBuffer return_prototype = new StringBuffer();
		String methodName = MethodDescriptor.getMethodNameFromSignature(signature);
		String descriptor = MethodDescriptor.getMethodDescriptorFromSignature(signature);

		String[] param_descriptors = MethodDescriptor.getParamDescriptors(descriptor);
		String return_desc = MethodDescriptor.getReturnDescriptor(descriptor);

		String method_prototype = getMethodPrototype(methodName,param_descriptors);

		// When several interfaces in this proxy share the signature, the target is chosen at run
		// time by testing getSIO() against each of them in the order stored in duplicate_sig_SIs.
		// For interfaces A and B this gives if (instanceof A) ... else if (instanceof B) ... else
		// throw. The name argument is not used on this path.
		if (duplicate_sig_SIs.containsKey(signature)) {
			int if_count = 1;

			Vector ifs = duplicate_sig_SIs.get(signature);
			String[] sis_to_qualify = (String[]) ifs.toArray(new String[ifs.size()]);

			for (String duplicateName : sis_to_qualify) {
				String duplicate_qualified_interface_name = Names.getClassName(duplicateName, '/');
				if (if_count == 1)
					return_prototype.append("                if (getSIO() " + "instanceof " + duplicate_qualified_interface_name + ") {" + "\n");
				else
					return_prototype.append("                else if (getSIO() " + "instanceof " + duplicate_qualified_interface_name + ") {" + "\n");


				// A void return gets a bare call. Any other return gets the return keyword, and a
				// class-typed return is also cast back through processReturn.
				boolean isVoid = true;
				boolean isClass = false;
				String return_cast_name = null;
				// Type 9 is void, type 10 is an object (class) type
				if (DataType.getType(return_desc) != 9) {
					isVoid = false;
					String return_type = Names.getTypeStringInJavaStyle(return_desc);
					return_type = return_type.replaceAll("\\.", "/");
					if (DataType.getType(return_desc) == 10)
						isClass = true;
					
					return_cast_name = Names.getClassName(return_type, '/');
				}

				if (!isVoid)
					return_prototype.append("                     " + "return ");
				if (isClass) {
					return_prototype.append("("+return_cast_name+")" + "processReturn(");
				}
				return_prototype.append("((" + duplicate_qualified_interface_name + ")getSIO())"
						+ "." + method_prototype);
				if (isClass)
					return_prototype.append(")");

				return_prototype.append(";" + "\n");
				return_prototype.append("                }" + "\n");
				if_count++;
			}
			return_prototype.append("                else {" + "\n");
			return_prototype.append("                    throw new RuntimeException(\"SIO Synchronization Proxy Error\");" + "\n");
			return_prototype.append("                }" + "\n");
			// Closes the synchronized block opened by formatMethodsWithGetInstance, before the
			// caller appends the catch clauses.
			return_prototype.append("            " + "}" + "\n");
		} else {
			// A signature declared by only one interface in this proxy is forwarded directly,
			// through a cast to that interface.
			boolean isVoid = true;
			boolean isClass = false;
			String return_cast_name = null;
			String qualified_interface_name = Names.getClassName(name, '/');

			return_prototype.append("            ");
			if (DataType.getType(return_desc) != 9) {
				isVoid = false;
				String return_type = Names.getTypeStringInJavaStyle(return_desc).replace('.', '/');
				if (DataType.getType(return_desc) == 10)
					isClass = true;

				return_cast_name = Names.getClassName(return_type, '/');

				return_prototype.append("return ");
			}
			
			if (isClass) {
				return_prototype.append("("+return_cast_name+")" + "processReturn(");
			}
			return_prototype.append("((" + qualified_interface_name + ")getSIO())"
					+ "." + method_prototype);
			if (isClass)
				return_prototype.append(")");
			
			return_prototype.append(";" + "\n");
			// This brace likewise closes the synchronized block.
			return_prototype.append(" }" + "\n");
		}
		return return_prototype.toString();
	}

	/**
	 * Writes the stub for signatures without class-typed values. The synchronized block forwards
	 * the call unchanged, with no try block and no processParam/processReturn. method_prototype is
	 * the call form and method_prototype_typed the declaration form; both come from
	 * Names.getMethodPrototypeInJavaStyle and differ only in the boolean flag.
	 */
	private void formatMethods(StringBuffer sb, String name, String signature) {
		String methodName = MethodDescriptor
				.getMethodNameFromSignature(signature);
		String descriptor = MethodDescriptor
				.getMethodDescriptorFromSignature(signature);
		String[] param_descriptors = MethodDescriptor
				.getParamDescriptors(descriptor);

		String[] params = new String[param_descriptors.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = Names.getTypeStringInJavaStyle(param_descriptors[i]);
		}
		String return_desc = MethodDescriptor.getReturnDescriptor(descriptor);
		String ret_type = Names.getTypeStringInJavaStyle(return_desc);
		String method_prototype = Names.getMethodPrototypeInJavaStyle(
				methodName, params, false);
		String method_prototype_typed = Names.getMethodPrototypeInJavaStyle(
				methodName, params, true);
		String shortReturnTypeClassName = Names.getClassName(ret_type, '.');
		sb.append(
				"\n"
						+ ("    " + "public " + shortReturnTypeClassName + " "
								+ method_prototype_typed + " {" + "\n"));
		sb.append("        " + "synchronized (CLASSIC_APPLET_CONTAINER_MUTEX) {"
				+ "\n");

		// Uses the same instanceof dispatch as getReturnPrototype, ending in a throw when getSIO()
		// matches none of the sharing interfaces.
		if (duplicate_sig_SIs.containsKey(signature)) {
			int if_count = 1;

			Vector ifs = duplicate_sig_SIs.get(signature);
			String[] sis_to_qualify = (String[]) ifs.toArray(new String[ifs
					.size()]);

			for (String duplicateName : sis_to_qualify) {
				String duplicate_qualified_interface_name = Names.getClassName(duplicateName, '/');
				if (if_count == 1)
					sb.append("            " + "if (getSIO() " + "instanceof " + duplicate_qualified_interface_name+ ") {" + "\n");
				else
					sb.append("            " + "else if (getSIO() " + "instanceof " + duplicate_qualified_interface_name + ") {" + "\n");
				
				// Void methods (type 9) are called without return.
				if (DataType.getType(return_desc) != 9)
					sb.append("return ");
				
				sb.append("                ((" + duplicate_qualified_interface_name+ ")getSIO())" + "." + method_prototype + ";"+ "\n");
				
				sb.append("            " + "}" + "\n");
				if_count++;
				
			}
			sb.append("            " + "else {" + "\n");
			sb.append("                " + "throw new RuntimeException(\"SIO Synchronization Proxy Error\");" + "\n");
			sb.append("            " + "}" + "\n");

		} else {
			String qualified_interface_name = Names.getClassName(name, '/');
			
			if (DataType.getType(return_desc) != 9)
				sb.append("return ");
			sb.append("((" + qualified_interface_name + ")getSIO())" + "."
					+ method_prototype + ";" + "\n");			

		}

		// The first brace closes the synchronized block and the second closes the method.
		sb.append("}" + "\n");
		sb.append("    }\n");

	}
}
