/*
 * Renders one converted package as a text listing: a two-line header, then the package AID and
 * version, its import table, its applets, its constant pool and every class and interface with
 * fields, method tables and bytecode. The public write method stores the target writer in a field,
 * and every private writer method prints through it, so write must run first; each section method
 * takes an indent level and nests its body one tab deeper. Names in the current package are
 * printed in readable form, while names from other packages are printed as import tokens taken
 * from the package's import token table and usually followed by a generated comment.
 */
package com.sun.javacard.converter.jcawriter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.basicstructure.PackageDefinition;
import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterInternalError;
import com.sun.javacard.converter.PackageProfile;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcAppletInfo;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcImportTokenTable;
import com.sun.javacard.jcfile.JcImportTokenTableEntry;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstant;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantInstanceFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantVirtualMethodRef;
import com.sun.javacard.jcfile.instructions.JcByteCode;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrByteIndex;
import com.sun.javacard.jcfile.instructions.JcInstrByteValue;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrIncrement;
import com.sun.javacard.jcfile.instructions.JcInstrIntValue;
import com.sun.javacard.jcfile.instructions.JcInstrInterfaceRef;
import com.sun.javacard.jcfile.instructions.JcInstrLookupSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrNoOperands;
import com.sun.javacard.jcfile.instructions.JcInstrShortValue;
import com.sun.javacard.jcfile.instructions.JcInstrTableSwitch;
import com.sun.javacard.jcfile.instructions.JcInstrTypeClassRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Holds the package being listed, its import token table, the export file manager, the conversion
 * profiles, and the writer that all output methods share.
 */
public class JcaWriter {
	
	private JcPackage jc_package;
	private JcImportTokenTable token_table;
	private ExportFileManager export_file_manager;
	private PackageProfile package_profile;
	private AppletProfile[] applets_profile;
	private PrintWriter pw;

	/**
	 * Reads the import token table from the package and keeps the package and applet profiles from
	 * the conversion profile; nothing is written until write is called.
	 */
	public JcaWriter(JcPackage jc_package,
						ConversionProfile profile,
							ExportFileManager export_file_manager) {
		this.jc_package = jc_package;
		token_table = jc_package.getImportTokenTable();
		package_profile = profile.package_profile;
		applets_profile = profile.applets_profile;
		this.export_file_manager = export_file_manager;
	}
	
	/**
	 * Sets the shared writer before any section is printed, because every other method prints
	 * through the pw field; writes a version line and the current time, then the package at indent
	 * level zero.
	 */
	public void write(PrintWriter pw)
								throws Exception {
		this.pw = pw;
		pw.println("// converted by version "+
						ToolsVersion.getVersion(1));
		pw.println("// on "+ new Date());
		pw.println();
		writePackage(0);
	}

	/**
	 * Builds a prefix of lvl tab characters; level zero gives an empty prefix, level two gives two
	 * tabs.
	 */
	private String getIndent(int lvl) {
		StringBuffer strbuf = new StringBuffer();
		for(int i = 0; i < lvl; i++)
			strbuf.append("\t");
		return strbuf.toString();
	}

	/**
	 * Sections come out in a fixed order: imports, applets, constant pool, then classes, each one
	 * level deeper than the package block.
	 */
	private void writePackage(int lvl)
						throws Exception {
		String indent = getIndent(lvl);
		
		pw.println(".package "+ jc_package.getPackageName() +" {");
		byte aid[] = package_profile.aid;
		pw.println("\t.aid "+ Strings.toHexString(aid, ":") +";");
		pw.print(indent +"\t.version "+
					Integer.toString(jc_package.getPackageMajorVersion()));
		pw.println("."+
					Integer.toString(jc_package.getPackageMinorVersion())+";");
		pw.println();
		writeImportPackages(lvl+1);
		writeApplets(lvl+1);
		writeConstantPool(lvl+1);
		writeClasses(lvl+1);
		pw.println("}");

		pw.flush();
	}

	/**
	 * Prints nothing when no packages are imported; otherwise each line gives the imported AID as
	 * colon-separated hex and its major.minor version, followed by the package name as a trailing
	 * comment.
	 */
	private void writeImportPackages(int lvl) {
		PackageDefinition[] pkgs = token_table.getImportPackageInfos();
		if (pkgs.length == 0) return ;

		String indent = getIndent(lvl);
		pw.println(indent +".imports {");
		for (PackageDefinition pkg : pkgs) {
			String aid = Strings.toHexString(pkg.getAID(), ":");
			String version = Integer.toString(pkg.getPackageMajorVersion())
							+"."+
							Integer.toString(pkg.getPackageMinorVersion());
			pw.print(indent +"\t"+ aid +" "+ version +";");
			pw.println("\t\t//"+ pkg.getPackageName());
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}

	/**
	 * Prints nothing for a package without applets; each entry pairs the applet AID with the name
	 * of its install class.
	 */
	private void writeApplets(int lvl) {
		JcAppletInfo[] applets = jc_package.getAppletInfos();
		if (applets.length == 0) return ;
		
		String indent = getIndent(lvl);
		pw.println(indent +".applet {");
		for (JcAppletInfo applet : applets) {
			String aid = Strings.toHexString(applet.getAppletAID(), ":");
			String cls = Names.getClassName(applet.getInstallClass(),
												47);
			pw.println(indent +"\t"+ aid +" "+ cls +";");
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}

	/**
	 * Every pool entry is preceded by a comment holding its pool index, so instructions that refer
	 * to an entry by number can be matched to it; an entry that is neither a class, method nor
	 * field reference gets only that index comment.
	 */
	private void writeConstantPool(int lvl)
							throws Exception {
		String indent = getIndent(lvl);
		JcConstant[] cpool = jc_package.getConstantPool().getConstants();
		
		if (cpool.length == 0) return ;
		
		pw.println(indent +".constantPool {");
		for (int i = 0; i < cpool.length; i++) {
			JcConstant entry = cpool[i];
			pw.println(indent +"\t// "+ i);
			// A class in this package is written by name with no trailing comment, while an
			// external class is written as its import token and gets a comment from Comment.
			if (entry instanceof JcConstantClassRef) {
				JcConstantClassRef classref = (JcConstantClassRef) entry; 
				String cls = classref.getClassName();
				pw.print(indent +"\t.classRef "+ getClassRep(cls) +";");
				if (thisPackage(cls))
					pw.println();
				else
					pw.println(Comment.getComment(classref));
			} else if (entry instanceof JcConstantMethodRef) {
				JcConstantMethodRef methodref = (JcConstantMethodRef) entry;
				String ref = null;
				// The virtual and super checks come before the fallback, so every method reference
				// that is neither virtual nor super is listed as static.
				if (entry instanceof JcConstantVirtualMethodRef) {
					ref = new String("virtualMethodRef ");
				} else if (entry instanceof JcConstantSuperMethodRef) {
					ref = new String("superMethodRef ");
				} else {
					ref = new String("staticMethodRef ");
				} 
				String methodrep = getMethodRep(methodref.getClassName(),
												methodref.getMethodName(),
												methodref.getDescriptor());

				pw.print(indent +"\t"+ ref + methodrep +";");
				if (thisPackage(methodref.getClassName()))
					pw.println();
				else
					pw.println(Comment.getComment(methodref));
				// The method reference is followed by descriptor lines, two levels deeper, for
				// each external class named in its signature.
				writeMethodDescriptor(methodref.getDescriptor(), lvl+2);
			} else if (entry instanceof JcConstantFieldRef) {
				JcConstantFieldRef fieldref = (JcConstantFieldRef) entry;
				String ref = null;
				// Any field reference that is not an instance field reference is written as
				// static; the line carries the field's type, then its qualified name or token.
				if (entry instanceof JcConstantInstanceFieldRef) {
					ref = new String("instanceFieldRef ");
				} else {
					ref = new String("staticFieldRef ");
				}
				String fieldrep = getFieldRep(fieldref.getClassName(),
												fieldref.getFieldName(),
												fieldref.getDescriptor());
				String descriptor =
					getFieldDescriptorString(fieldref.getDescriptor()); 
				pw.print(indent +"\t"+ ref + descriptor +" "+ fieldrep +";");
				if(thisPackage(fieldref.getClassName()))
					pw.println();
				else
					pw.println(Comment.getComment(fieldref));				
			}
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}

	/**
	 * Interfaces and classes are written in the order the package returns them, each through its
	 * own writer.
	 */
	private void writeClasses(int lvl)
								throws Exception {
		JcClass[] classes = jc_package.getClasses();
		
		if (classes.length == 0) return ;

		for (JcClass cls : classes) {
			if (cls.isInterfaceType())
				writeInterface(cls, lvl);
			else
				writeClass(cls, lvl);
		}
	}

	/**
	 * An annotation type is reduced to a single commented line with no body, and the method
	 * returns before any flags, fields or methods are written.
	 */
	private void writeInterface(JcClass cls, int lvl)
											throws Exception {
		String indent = getIndent(lvl);

		if (cls.isAnnotation()) {
			pw.println(indent + "// "+
						".annotation "+ Names.getClassName(cls.getClassName(),
				                                           47));
			pw.println();
			pw.flush();
			return ;
		}

		int flags = cls.getAccessFlags();
		// drop the interface flag so it is not printed as a modifier
		flags &= ~0x200;
		String modifiers = Modifier.toString(flags);
		// The class token is taken from the unmodified flags; it is printed only for public types.
		String idx = getClassTokenString(cls.getAccessFlags(),
											cls.getClassToken());

		pw.println(indent +".interface "+ modifiers +" "+
						Names.getClassName(cls.getClassName(),
											47) + idx +" {");
		pw.println();
		if (cls.isShareableType()) {
			pw.println(indent +"\t"+ ".shareable;");
			pw.println();
		}
		if (cls.isRemote()) {
			pw.println(indent +"\t"+ ".remote;");
			pw.println();
		}
		// Interfaces list super interfaces, fields and methods, but no method tables and no
		// implemented interface tables.
		writeSuperInterfaces(cls, lvl+1);
		writeFields(cls, lvl+1);
		writeMethods(cls, lvl+1);
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}

	/**
	 * Writes a class header with modifiers, name, token and optional superclass, then shareable
	 * and remote markers, fields, both method tables, the interface tables, and finally the method
	 * bodies.
	 */
	private void writeClass(JcClass cls, int lvl)
								throws Exception {
		String indent = getIndent(lvl);
		
		String modifiers = Modifier.toString(cls.getAccessFlags());
		String idx = getClassTokenString(cls.getAccessFlags(),
											cls.getClassToken());
		pw.print(indent +".class "+ modifiers +" "+
					Names.getClassName(cls.getClassName(),
										47) + idx +" ");

		String superclass = cls.getSuperClassName();
		// A class with no superclass name gets no extends clause; an external superclass is shown
		// as a token with a comment naming it.
		if (superclass != null) {
			String superclassrep = getClassRep(superclass);
			pw.print("extends "+ superclassrep +" {");
			if (thisPackage(superclass))
				pw.println();
			else
				pw.println(Comment.getComment("extends "+superclass));
		}
		else
			pw.println("{");

		pw.println();
		if (cls.isShareableType()) {
			pw.println(indent +"\t"+ ".shareable;");
			pw.println();
		}
		if (cls.isRemote()) {
			pw.println(indent +"\t"+ ".remote;");
			pw.println();
		}

		writeFields(cls, lvl+1);
		writeMethodTables(cls, lvl+1);
		
		writeImplementedInterfaceInfos(cls, lvl+1);
		// The remote interface table is only written for a remote class.
		if (cls.isRemote() && !cls.isInterfaceType()) {
			writeImplementedRemoteInterfaceInfos(cls, lvl+1);
		}
		
		writeMethods(cls, lvl+1);
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}
	
	/**
	 * Prints nothing when the interface extends no other interface; each super interface is
	 * written as a name or token, with a comment for external ones.
	 */
	private void writeSuperInterfaces(JcClass cls, int lvl)
											throws Exception {
		String indent = getIndent(lvl);
		String[] superinterfaces = cls.getSuperInterfaces();
		
		if (superinterfaces.length == 0) return ;

		pw.println(indent +".superInterfaces {");
		for (String iface : superinterfaces) {
			String ifacerep = getClassRep(iface);
			pw.print(indent +"\t"+ ifacerep +";");
			if (thisPackage(iface))
				pw.println();
			else
				pw.println(Comment.getComment(iface));
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();		
	}
	
	/**
	 * For each implemented interface, lists the method table indexes of the class that implement
	 * its methods; methods and indexes are read as parallel arrays, so entry i of indexes belongs
	 * to method i.
	 */
	private void writeImplementedInterfaceInfos(JcClass cls, int lvl)
												 throws Exception {
		JcImplementedInterfaceInfo[] iiis =
										cls.getImplementedInterfaceInfos();
		
		if (iiis.length == 0) return ;
		
		String indent = getIndent(lvl);
		pw.println(indent +".implementedInterfaceInfoTable { ");
		for (JcImplementedInterfaceInfo iii : iiis) {
			String ifacerep =
						getClassRep(iii.getInterfaceName());
			pw.print(indent +"\t"+ ".interface "+ ifacerep +" { ");
			if (thisPackage(iii.getInterfaceName()))
				pw.println();
			else
				pw.println(Comment.getComment(iii.getInterfaceName()));
				
			MethodDefinition[] methods = iii.getInterfaceMethods();
			int[] indexes = iii.getMethodTableIndexes();
			for (int i = 0; i < methods.length; i++) {
				pw.print(indent +"\t\t"+ indexes[i] +";");
				pw.println(Comment.getComment(methods[i]));
			}
			pw.println(indent +"\t"+ "}");
			pw.println();
		}
		pw.println(indent +"}");
		pw.println();
	}

	/**
	 * Null entries in the remote interface array are skipped; unlike the plain table, each line
	 * also shows the method name and descriptor before its index.
	 */
	private void writeImplementedRemoteInterfaceInfos(JcClass cls, int lvl)
												throws Exception {
		JcImplementedInterfaceInfo[] implInterfaces =
			cls.getImplementedRemoteInterfaceInfos();

		if (implInterfaces.length == 0) return ;

		String indent = getIndent(lvl);
		pw.println(indent +".implementedRemoteInterfaceInfoTable { ");
		for (JcImplementedInterfaceInfo impl : implInterfaces) {
			if (impl == null) continue;

			String ifacerep = getClassRep(impl.getInterfaceName());
			pw.print(indent +"\t"+ ".interface "+ ifacerep +" { ");
			if (thisPackage(impl.getInterfaceName()))
				pw.println();
			else
				pw.println(Comment.getComment(impl.getInterfaceName()));

			MethodDefinition[] methods = impl.getInterfaceMethods();
			int[] indexes = impl.getMethodTableIndexes();
			for (int i = 0; i < methods.length; i++) {
				pw.print(indent +"\t\t"+ methods[i].getMethodName() +
					methods[i].getMethodDescriptor() + " " + indexes[i] +";");
				pw.println(Comment.getComment(methods[i]));
			}
			pw.println(indent +"\t"+ "}");
			pw.println();
		}
		pw.println(indent +"}");
		pw.println();
	}

	/**
	 * Each field line carries modifiers, a type, a name escaped by prepare, an optional token and
	 * an optional initial value, and ends with the raw descriptor as a comment.
	 */
	private void writeFields(JcClass cls, int lvl) {
		String indent = getIndent(lvl);
		JcField[] fields = cls.getFields();
		
		if (fields.length == 0) return ;

		pw.println(indent +".fields {");
		for (JcField field : fields) {
			int flags = field.getAccessFlags();
			String modifiers = Modifier.toString(flags);
			String idx =
				getFieldTokenString(flags, field.getFieldDescriptor(),
															field.getFieldToken());
			String descriptor =
					getFieldDescriptorString(field.getFieldDescriptor());
			pw.print(indent +"\t"+ modifiers +" "+ descriptor +" "+
			         prepare(field.getFieldName())+ idx);
			int[] values = field.getValue();
			// A field typed as Object that carries values is written as a typed array initializer
			// chosen by its element type code; for example an atype of 9 with values 1 and 2
			// prints " = short[] {1,2}".
			if (values != null) {
				if (field.getFieldDescriptor().equals("Ljava/lang/Object;")) {
					int atype = field.getAtype();
					String eltype = null;
					// array element type codes as used by newarray
					switch (atype) {
						case 4:
							eltype = "boolean[]";
							break;
						case 8:
							eltype = "byte[]";
							break;
						case 9:
							eltype = "short[]";
							break;
						case 10:
							eltype = "int[]";
							break;
					}
					// An atype of zero or less leaves the field without an initializer even though
					// values exist.
					if (atype > 0) {
						pw.print(" = "+ eltype +" {");
						if (values.length > 0) {
							pw.print(values[0]);
							for (int i = 1; i < values.length; i++)
								pw.print(","+ values[i]);
						}
						pw.print("}");
					}
				} else if (DataType.isArrayType(field.getFieldDescriptor())) {
					if (values.length == 0)
						pw.print(" = {}");
					else {
						pw.print(" = {");
						pw.print(values[0]);
						for(int i=1;i<values.length;i++)
							pw.print(","+values[i]);
						pw.print("}");
					}
				} else if (values.length == 1)
					pw.print(" = "+ values[0]);
			} else if (field.isStatic() && field.isFinal()) {
				pw.print(" = 0 ");
			}
			pw.println(";"+"\t\t// "+ field.getFieldDescriptor());
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}
	
	/**
	 * Always writes both tables, even when empty; each header carries the table's base index, and
	 * each entry is a method name followed by its descriptor.
	 */
	private void writeMethodTables(JcClass cls, int lvl) {
		String indent = getIndent(lvl);
		JcMethodTable tbl = cls.getPublicMethodTable();
		MethodDefinition[] methods = tbl.getMethods();
		int base = tbl.getMethodTableBase();
		pw.println(indent +".publicMethodTable "+ Integer.toString(base) +" {");
		for (MethodDefinition method : methods) {
			pw.println(prepare(indent +"\t"+ method.getMethodName()
								+ method.getMethodDescriptor() +";"));
		}
		pw.println(indent +"}");
		pw.println();

		tbl = cls.getPackageMethodTable();
		methods = tbl.getMethods();
		base = tbl.getMethodTableBase();
		pw.println(indent +".packageMethodTable "+ Integer.toString(base) +" {");
		for (MethodDefinition method : methods) {
			pw.println(indent +"\t"+ method.getMethodName()
								+ method.getMethodDescriptor() +";");
		}
		pw.println(indent +"}");
		pw.println();

		pw.flush();
	}
	
	/**
	 * For an interface the list comes from the public method table rather than the class's own
	 * method array, so interface methods appear in table order.
	 */
	private void writeMethods(JcClass cls, int lvl) {
		String indent = getIndent(lvl);
		MethodDefinition[] methods = cls.getMethods();

		if (cls.isInterfaceType())
			methods = cls.getPublicMethodTable().getMethods();
		
		if (methods.length == 0) return ;
		
		for (MethodDefinition method : methods) {
			int flags = method.getAccessFlags();
			String modifiers = Modifier.toString(flags);
			// Remote methods get a .remote marker appended after their Java modifiers.
			if (method.isRemote())
				modifiers = modifiers + " .remote ";

			String idx = getMethodTokenString(method.getMethodName(),
                                                 method.getAccessFlags(),
												 method.getMethodToken());
			pw.println(prepare(indent + ".method " + modifiers + " "
					+ method.getMethodName() + method.getMethodDescriptor() + idx + " {"));

			// Only methods with bytecode are cast to JcMethod and get stack, locals, code and
			// exception table; native and abstract methods only get their descriptor lines.
			if (!Modifier.isNative(flags) && !Modifier.isAbstract(flags)) {
				JcMethod m = (JcMethod) method;
				pw.println(indent +"\t"+
		                   ".stack "+ Integer.toString(m.getMaxStack()) +";");
				pw.println(indent +"\t"+
		                   ".locals "+ Integer.toString(m.getMaxLocals()) +";");
				pw.println();
				
				writeMethodDescriptor(m.getMethodDescriptor(), lvl+1);
				writeInstructions(m, lvl+1);
				writeExceptionTable(m, lvl+1);
			} else {
				writeMethodDescriptor(method.getMethodDescriptor(), lvl+1);
			}
			pw.println(indent +"}");
			pw.println();
		}
		pw.flush();
	}
	
	/**
	 * Collects the external class names in a signature's parameters and return type and prints one
	 * descriptor line for each with its import token; for example "(Lx/Y;S)V" with x/Y external
	 * gives one line, and the short parameter is skipped because it yields no class name.
	 */
	private void writeMethodDescriptor(String methodDescriptor, int lvl) {
		String[] descriptors =
				MethodDescriptor.getParamDescriptors(methodDescriptor);

		int j = 0;
		// One slot per parameter plus one for the return type is enough, since each descriptor
		// adds at most one name.
		String[] classnames = new String[descriptors.length+1];
		for (String descriptor: descriptors) {
			String classname = Names.getClassNameFromDescriptor(descriptor);
			if (classname == null) continue;
			if (!thisPackage(classname))
				classnames[j++] = classname;
		}
		
		String classname =
			Names.getClassNameFromDescriptor(
				MethodDescriptor.getReturnDescriptor(methodDescriptor));
		if (classname != null && !thisPackage(classname))
			classnames[j++] = classname;
		// Signatures that name only primitives or this package's classes print nothing, not even
		// the blank line.
		if (j == 0) return ;

		String indent = getIndent(lvl);
		for (int i = 0; i < j; i++) {
			JcImportTokenTableEntry entry = token_table.getClassEntry(classnames[i]);
			pw.println(indent +".descriptor"+ "\t"+
							"L"+ classnames[i] +";"+ "\t"+
							entry.getTokenString() +";");
		}
		pw.println();
	}

	/**
	 * Walks the method's instructions as a linked list from getCode through getNextInstr; each
	 * line holds an optional label, the mnemonic and the operands for that instruction class.
	 */
	private void writeInstructions(JcMethod method, int lvl) {
		String indent = getIndent(lvl);
		JcInstruction jci = method.getCode();
		JcInstrIncrement jci_incr = null;
		JcInstrBranch jci_branch = null;
		JcInstrLookupSwitch jci_lookupswitch = null;
		JcInstrTableSwitch jci_tableswitch = null;
		
		while(jci != null) {
			String label = null;
			// A label of -1 means no branch targets this instruction, so only tab padding is
			// printed to keep the columns aligned.
			if (jci.getLabel() == -1)
				label = new String("\t\t");
			else
				label = new String("\tL"+ jci.getLabel() +":"+ "\t");

			String mnemonic = JcByteCode.getMnemonic(jci.getOpcode());
			String instr = indent + label + mnemonic +" ";
			// The instanceof checks form a fixed chain and the first match wins; an instruction of
			// any class not listed ends the listing with an internal error.
			if (jci instanceof JcInstrNoOperands) {
				pw.println(indent + label + mnemonic +";");
			} else if (jci instanceof JcInstrBranch) {
				jci_branch = (JcInstrBranch) jci;
				pw.println(instr + "L"+
								jci_branch.getBranchLabel() +";");
			} else if (jci instanceof JcInstrByteIndex) {
				pw.println(instr + ((JcInstrByteIndex) jci).getIndex() +";");
			} else if (jci instanceof JcInstrByteValue) {
				pw.println(instr + ((JcInstrByteValue) jci).getValue() +";");
			} else if (jci instanceof JcInstrInterfaceRef) {
				// invokeinterface prints its argument count, the pool index of the interface class
				// and the method token, in that order.
				JcInstrInterfaceRef jci_invokeinterface =
											(JcInstrInterfaceRef) jci;
				JcConstantClassRef classref =
								jci_invokeinterface.getClassRef();
				int nargs = jci_invokeinterface.getNargs();
				int methodToken = jci_invokeinterface.getMethodToken();
				pw.println(instr + nargs +" "+ classref.getIndex() +" "+
								 methodToken +";" + Comment.getComment(classref));
			} else if (jci instanceof JcInstrTypeClassRef) {
				JcInstrTypeClassRef jci_typeclassref =
											(JcInstrTypeClassRef) jci;
				JcConstantClassRef classref =
											jci_typeclassref.getClassRef();
				// With no class reference the pool index is printed as 0, while the type code is
				// still printed.
				if (classref == null) {
					pw.println(instr + jci_typeclassref.getAtype() +" "+
									0 +";" + Comment.getComment(jci_typeclassref.getAtype(), classref));
				} else {
					pw.println(instr + jci_typeclassref.getAtype() +" "+
								   classref.getIndex() +";" + Comment.getComment(jci_typeclassref.getAtype(), classref));
				}
			} else if (jci instanceof JcInstrClassRef) {
				JcConstantClassRef classref =
					((JcInstrClassRef) jci).getClassRef();
				pw.println(instr + classref.getIndex() +";"+ Comment.getComment(classref));
			} else if (jci instanceof JcInstrFieldRef) {
				JcConstantFieldRef fieldref =
										((JcInstrFieldRef) jci).getFieldRef();
				pw.println(instr + fieldref.getIndex() +";"+ Comment.getComment(fieldref));
			} else if (jci instanceof JcInstrIntValue) {
				pw.println(instr + ((JcInstrIntValue) jci).getValue() +";");
			} else if (jci instanceof JcInstrLookupSwitch) {
				jci_lookupswitch = (JcInstrLookupSwitch) jci;
				int[] matchValues = jci_lookupswitch.getMatchValues();
				int[] matchLabels = jci_lookupswitch.getMatchLabels();
				// A lookup switch prints its default label and pair count, then each match value
				// followed by its target label.
				pw.print(instr + "L"+ jci_lookupswitch.getDefaultLabel()
				               +" "+ jci_lookupswitch.getNumMatchPairs());
				for (int i = 0; i < matchValues.length; i++)
					pw.print(" "+ matchValues[i] +" "+ "L"+ matchLabels[i]);
				pw.println(";");
			} else if (jci instanceof JcInstrMethodRef) {
				JcConstantMethodRef methodref =
										((JcInstrMethodRef) jci).getMethodRef();
				pw.println(instr + methodref.getIndex() +";" + Comment.getComment(methodref));
			} else if (jci instanceof JcInstrShortValue) {
				pw.println(instr + ((JcInstrShortValue) jci).getValue() +";");
			} else if (jci instanceof JcInstrTableSwitch) {
				jci_tableswitch = (JcInstrTableSwitch) jci;
				// A table switch prints its default label, the low and high bounds, then one label
				// for each case in that range.
				pw.print(instr + "L"+ jci_tableswitch.getDefaultLabel() +" ");
				pw.print(jci_tableswitch.getLowValue()
                               + " "+ jci_tableswitch.getHighValue());
				int[] labels = jci_tableswitch.getBranchLabels();
				for (int iLabel: labels)
					pw.print(" L"+ iLabel);
				pw.println(";");
			} else if (jci instanceof JcInstrIncrement) {
				jci_incr = (JcInstrIncrement) jci;
				pw.println(instr + jci_incr.getIndex() +" "+
								jci_incr.getConstant() +";");
			} else {
				throw new ConverterInternalError();
			}
			jci = jci.getNextInstr();
		}
	}
	
	/**
	 * Prints nothing for a method without handlers; each handler row gives start, end and handler
	 * block labels followed by the pool index of the caught class.
	 */
	private void writeExceptionTable(JcMethod method, int lvl) {
		JcException[] excs = method.getExceptions();
		
		if (excs.length == 0) return ;
		
		String indent = getIndent(lvl);
		pw.println(indent +".exceptionTable {");
		pw.println(indent +"\t"+ "// start_block end_block handler_block catch_type_index");
		for (JcException exc : excs) {
			int start = exc.getStartBlock();
			int end   = exc.getEndBlock();
			int handler = exc.getHandlerBlock();
			int idx = exc.getCatchTypeClassRef().getIndex();
			pw.println(indent +"\t"+ "L"+ start +" "+ "L"+ end +" "
					+ "L"+ handler + " " + idx +";");
		}
		pw.println(indent +"}");
	}
	
	/**
	 * A class in this package keeps its name, while any other class must have an entry in the
	 * import token table, otherwise an internal error is thrown.
	 */
	private String getClassRep(String cls)
								throws Exception {
		if (thisPackage(cls))
			return Names.getClassName(cls, 47);
		else {
			export_file_manager.getClass(cls);
			JcImportTokenTableEntry cls_entry = token_table.getClassEntry(cls);
			if (cls_entry == null)
				throw new ConverterInternalError();
			return cls_entry.getTokenString();
		}
	}
	
	/**
	 * An external method is written as its import token with the descriptor appended; a local
	 * method is written as class name, a slash, method name and descriptor.
	 */
	private String getMethodRep(String cls, String method, String descriptor) {
		if (thisPackage(cls))
			return new String(Names.getClassName(cls, 47)
								+"/"+ method + descriptor);
		else {
			JcImportTokenTableEntry method_entry = token_table.getMethodEntry(cls, method, descriptor);
			if (method_entry == null)
				throw new ConverterInternalError();
			return method_entry.getTokenString() + descriptor;
		}
	}
	
	/**
	 * An external field is written as its token only; a local field is class name, slash and field
	 * name.
	 */
	private String getFieldRep(String cls, String field, String descriptor) {
		if (thisPackage(cls))
			return new String(Names.getClassName(cls, 47)
								+"/"+ field);
		else {
			JcImportTokenTableEntry field_entry = token_table.getFieldEntry(cls, field);
			if (field_entry == null)
				throw new ConverterInternalError();
			return field_entry.getTokenString();
		}
	} 
	
	/**
	 * Only public classes and interfaces show a token; for example public flags with token 3 give
	 * " 3", and package access gives an empty string.
	 */
	private String getClassTokenString(int flags, int idx) {
		if (Modifier.isPublic(flags)) {
			return new String(" "+ Integer.toString(idx));
		} else {
			return new String("");
		}
	}
	
	/**
	 * Instance fields always show their token; static fields show it only when public or
	 * protected, and a public or protected static final field shows it only for array or object
	 * types. For example a public static final short gives an empty string, and a public static
	 * final byte array with token 2 gives " 2".
	 */
	private String getFieldTokenString(int flags, String descriptor, int idx) {
		if (Modifier.isStatic(flags)) {
			if (Modifier.isPublic(flags) || Modifier.isProtected(flags)) {
				if (Modifier.isFinal(flags)) {
					if (descriptor.startsWith("[") || descriptor.startsWith("L"))
						return new String(" "+ Integer.toString(idx));
					else
						return new String("");
				} else {
					return new String(" "+ Integer.toString(idx));
				}
			} else { // private or package access
				return new String("");
			}
		} else {
			return new String(" "+ Integer.toString(idx));
		}
	}

	/**
	 * Constructors and static methods show a token only when public or protected; any other method
	 * shows it unless private.
	 */
	private String getMethodTokenString(String methodName, int flags, int idx) {
		if (methodName.equals("<init>")) {
			if (Modifier.isPublic(flags) || Modifier.isProtected(flags)) {
				return new String(" " + Integer.toString(idx));
			} else { // private or package access
				return new String("");
			}
		} else if (Modifier.isStatic(flags)) {
			if (Modifier.isPublic(flags) || Modifier.isProtected(flags)) {
				return new String(" " + Integer.toString(idx));
			} else { // private or package access
				return new String("");
			}
		} else {
			if (Modifier.isPrivate(flags)) {
				return new String("");
			} else {
				return new String(" "+ Integer.toString(idx));
			}
		}
	}

	/**
	 * Compares the class's package name with this package's name; only an exact match counts as
	 * the current package.
	 */
	private boolean thisPackage(String cls) {
		String clsPkg = Names.getPackageName(cls);
		if (jc_package.getPackageName().equals(clsPkg))
			return true;
		else
			return false;
	}
	
	/**
	 * Maps a field descriptor to the type word used in the listing; primitive arrays map to fixed
	 * names, while object types and object arrays are resolved through the local name or the
	 * import token.
	 */
	private String getFieldDescriptorString(String descriptor) {
		int type = DataType.getType(descriptor);
		switch (type) {
			case 1: // byte or boolean
				if (DataType.isBooleanType(descriptor))
					return "boolean";
				else
					return "byte";
			case 2: // short
				return "short";
			case 3: // int
				return "int";
			case 10: // reference
				if (descriptor.equals("[B")) {
					return "byte[]";
				} else if (descriptor.equals("[Z")) {
					return "boolean[]";
				} else if (descriptor.equals("[S")) {
					return "short[]";
				} else if (descriptor.equals("[I")) {
					return "int[]";
				} else {
					// For "[Lp/Foo;" the leading bracket is removed, the L and semicolon are cut
					// off to give "p/Foo", the name or token is resolved, and "[]" is appended.
					String classname;
					boolean isArray = false;
					if (descriptor.startsWith("[")) {
						isArray = true;
						descriptor = descriptor.substring(1);
					}
					classname = descriptor.substring(1, descriptor.length()-1);
					if (thisPackage(classname))
						classname = Names.getClassName(classname, 47);
					else {
						JcImportTokenTableEntry cls_entry = token_table.getClassEntry(classname);
						if (cls_entry == null)
							throw new ConverterInternalError();
						classname = cls_entry.getTokenString();
					}
					if (isArray)
						classname = classname +"[]";
					return classname;
				}
		  // Any type code other than byte, short, int or reference is an internal error.
		  default:
		  	throw new ConverterInternalError();
		} 
	}

	/**
	 * Digit characters for hexadecimal output, indexed by nibble value 0 to 15.
	 */
	private static char hexDigit[] = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Masks to the low four bits first, so any int maps to a valid table index.
	 */
	private static char toHex(int nibble) {
		return hexDigit[nibble & 0xF];
	}	
	
	public static String prepare(String str)
	{
		StringBuffer sb = new StringBuffer("");
		for (int i=0;i<str.length();i++) {
			if (str.charAt(i) < 128)
				sb.append(str.charAt(i));
			else {
				sb.append('\\');
				sb.append('u');
				// The nibbles are taken from the highest to the lowest, so the escape reads in
				// normal hex order.
				sb.append( toHex( (str.charAt(i) >> 12) & 0xF));
				sb.append( toHex( (str.charAt(i) >>  8) & 0xF));
				sb.append( toHex( (str.charAt(i) >>  4) & 0xF));
				sb.append( toHex( (str.charAt(i) >>  0) & 0xF));
			}
		}
		return sb.toString();
	}
}
