/*
 * Turns the numeric references of a loaded CAP file into the names and descriptor strings that
 * rebuilt class files need. A class, field or method that an export file lists takes its name from
 * there. Otherwise a name is generated: three letters under pkgName for a class, or a
 * token-and-offset string for a member. Class names, method descriptors and instance method names
 * are cached in static tables keyed by reference index, descriptor offset or token, so reset()
 * must run before each CAP file, and pkgName must be set before any class name is generated.
 * Method names fall back from the export class to implemented interfaces and then to the nearest
 * exported superclass.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ClassInfo;
import com.sun.javacard.offcardverifier.Classref;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.ImplementedInterface;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.Safeptr;
import com.sun.javacard.offcardverifier.VerifierError;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;

import java.util.Hashtable;
import java.util.Vector;

public class CAPUtil {
	static final String initMethodName = "<init>";
	/**
	 * Counter behind generated class names; each generated name uses its current value and then
	 * increments it.
	 */
	static int genRefNameCount = 0;
	/**
	 * Class names by class reference index; a reference keeps the name it first got, so generated
	 * names stay the same on later calls.
	 */
	static Hashtable<Integer, String> refNames = new Hashtable<Integer, String>();
	static Hashtable<Integer, String> classMethodDescriptors = new Hashtable<Integer, String>();
	/**
	 * Instance method names by method token, shared by every class of the CAP, so methods with the
	 * same token in different classes get the same name.
	 */
	static Hashtable<Integer, String> instanceMethodNamesByToken = new Hashtable<Integer, String>();
	/** The package directory, a/b, that generated class names are put in. */
	public static String pkgName;

	/** Forgets the names made and cached for the previous CAP file. */
	public static void reset() {
		genRefNameCount = 0;
		refNames.clear();
		classMethodDescriptors.clear();
		instanceMethodNamesByToken.clear();
	}

	/**
	 * Returns the cached name, else the exported class's name, else a generated one, and caches
	 * the result; with pkgName a/b and the counter at 0, an unexported reference becomes a/b/AAA.
	 */
	public static String getRefName(int refIndex) {
		String refName = refNames.get(new Integer(refIndex));
		if (refName == null) {
			EfClass referencedExportClass = Classref
					.checkExportedAndReturnExportClass(refIndex);
			if (referencedExportClass != null) {
				refName = referencedExportClass.thisName();
			} else {
				refName = getConstructedRefName(refIndex);
			}
			refNames.put(new Integer(refIndex), refName);
		}
		return refName;
	}

	private static String getConstructedRefName(int refIndex) {
		String refName = null;
		byte[] refNameBytes = new byte[3];
		// The letters are the base-26 digits of the counter, least significant first: count 27
		// gives digits 1, 1, 0, so the name is BBA; three letters cover counts 0 to 17575.
		refNameBytes[0] = (byte) (getCharOffset(genRefNameCount, 1) + 'A');
		refNameBytes[1] = (byte) (getCharOffset(genRefNameCount, 2) + 'A');
		refNameBytes[2] = (byte) (getCharOffset(genRefNameCount, 3) + 'A');

		try {
			refName = new String(refNameBytes, "US-ASCII");
		} catch (Exception e) {
			System.out.println("Unexpected character encoding exception");
			System.exit(1);
		}
		genRefNameCount++;
		return (pkgName + "/" + refName);
	}
	
	public static  String getClassFieldName(FieldDescriptor field, EfClass referenceExportClass) {
		int token = field.token();
		String fieldName = null;
		
		// A token of 0xff skips the export lookup, and a field the export class does not list gets
		// a constructed name.
		if (referenceExportClass != null && token != 0xff) {
			EfField exportedField = 
						referenceExportClass.getFieldForTokenAndFlag(token, false);
			if (exportedField != null)
				fieldName = exportedField.name();
		}
		if (fieldName == null) {
			fieldName = getConstructedFieldName(field);
		}
		
		return fieldName;
	}

	public static String getClassMethodName(MethodDescriptor method, boolean isStatic,
			boolean isStaticInit, EfClass referenceExportClass) {
		return getClassMethodName(null, method, isStatic, isStaticInit, referenceExportClass);
	}

	/**
	 * As above, the method's class given, or null to find it from the method's location.
	 */
	public static String getClassMethodName(ClassDescriptor methodClass, MethodDescriptor method,
			boolean isStatic, boolean isStaticInit, EfClass referenceExportClass) {
		String methodName = null;
		// A static initializer gets the <init> constant and the applet's install method gets
		// install, before any token lookup is tried.
		if (isStaticInit)
			return new String(initMethodName);
		
		if (Cap.appletComp != null && Cap.appletComp.isInstallMethod(method))
			return "install";
		int token = method.token();
		if (referenceExportClass != null) {
			if (token != 0xff) {
				EfMethod exportedMethod = 
					referenceExportClass.getMethodForTokenAndFlag(token, isStatic | isStaticInit   );
				if (exportedMethod != null) {
					methodName = exportedMethod.name();
					return methodName;
				}
			}
		}
		if (!isStatic && !isStaticInit) {
			token = method.token();
			// Cached instance names are checked first, so each token keeps one name.
			if (token != 0xff)
				methodName = instanceMethodNamesByToken.get(token);
			if (methodName == null) {
				EfMethod theSuperMethod;
				// With no class given, the class whose methods contain this method's offset is
				// used.
				ClassDescriptor referencedClass = methodClass != null ? methodClass
					: ClassDescriptor.getClassDescForMethodLoc(method.methodOffset());
				if (referencedClass != null) {
					methodName = getMethodNameFromImplementedInterfaces(
									referencedClass, token);
					if (methodName == null) {
						int classRef = referencedClass.thisClass();
						ClassInfo classInfo = Cap.classComp.infoOfs(classRef);
						int superclassRef = classInfo.superclass();
						// walk up the superclass chain until an exported class is found
						while (true) {
							// A superclass reference of 0xffff ends the walk with no name; the
							// first exported superclass also ends it, its own supers being
							// searched through its export data.
							if (superclassRef == 0xffff) {
								break;
							} else {
								referenceExportClass = 
									Classref
										.checkExportedAndReturnExportClass(superclassRef);
								if ((referenceExportClass != null)) {
									theSuperMethod = 
										referenceExportClass
										.getMethodForTokenAndFlag(
												token, false);
									if (theSuperMethod == null)
										theSuperMethod = 
											referenceExportClass.getMethodFromSupers(token, false);
									if (theSuperMethod != null) {
										methodName = theSuperMethod
												.name();
									}
									break;
								} else {
									// An unexported superclass inside this CAP is stepped over by
									// reading its own superclass from the class component.
									if (!(Classref
											.isExternal(superclassRef))) {
										classInfo = Cap.classComp
												.infoOfs(superclassRef);
										superclassRef = classInfo.superclass();
									}
								}
							}
						}
					}
				}
				if (methodName != null) {
					if (token != 0xff)
						instanceMethodNamesByToken.put(token, methodName);
				}
			}
		}
		// When every lookup failed, a constructed name is used, and an instance name with a token
		// other than 0xff is cached so that later lookups of that token agree.
		if (methodName == null) {
			methodName = getConstructedMethodName(method);
			if (!isStatic && !isStaticInit && token != 0xff)
				instanceMethodNamesByToken.put(new Integer(method.token()),
						methodName);
		}
		return methodName;
	}

	/**
	 * Walks the class's interface references and its ImplementedInterface entries together,
	 * calling next() after each interface that gives no name. In an exported interface, the
	 * position j whose index entry equals the class's method token is the interface method token
	 * passed to the export lookup; the first name found is returned.
	 */
	private static String getMethodNameFromImplementedInterfaces(
			ClassDescriptor closestClassDesc, int token) {
		String superMethodName = null;
		EfMethod method;
		int interfaceCount = closestClassDesc.interfaceCount();
		int closestClassRef = closestClassDesc.thisClass();
		ClassInfo closestClassInfo = Cap.classComp.infoOfs(closestClassRef);
		if (interfaceCount == 0)
			return null;
		ImplementedInterface implIFs = closestClassInfo
				.firstImplementedInterface();
		EfClass implIF;
		for (int i = 0; i < interfaceCount; i++) {
			implIF = Classref.checkExportedAndReturnExportClass(closestClassDesc
					.interfaceRef(i));
			if (implIF != null) {
				int ifMethCount = implIFs.count();
				for (int j = 0; j < ifMethCount; j++) {
					if (implIFs.indexMethod(j) == token) {
						method = implIF.getMethodForTokenAndFlag(j, false);
						if (method != null)
							superMethodName = method.name();
						if (superMethodName != null)
							break;
					}
				}
				if (superMethodName != null)
					break;
				else
					implIFs.next();
			} else
				implIFs.next();
		}
		return superMethodName;
	}
	
	private static String getConstructedFieldName(FieldDescriptor field) {
		// Flag bit 0x08 marks a static field; token 3 at descriptor offset 40 gives
		// field_token3_descoff40, and a static field also gets _staticref followed by its static
		// reference.
		boolean isStatic = ((field.flags() & 0x08) == 0x08);
		String desc = (isStatic) ? "sfield" : "field";
		desc += "_token" + field.token();
		desc += "_descoff" + field.getDescOffset();
		if (isStatic)
			desc += "_staticref" + field.staticRef();
		return desc;
	}
	
	private static String getConstructedMethodName(MethodDescriptor method) {
		boolean isStatic = ((method.flags() & 0x08) == 0x08);
		String desc = (isStatic) ? "smethod" : "method";
		desc += "_token" + method.token();
		desc += "_descoff" + method.getDescOffset();
		if (isStatic)
			desc += "_moffset" + method.methodOffset();
		return desc;
	}
	
	public static String getFieldDescrStr(short fieldTypeDescriptor) {
		short primType;
		// high bit set: primitive type encoded directly in the low bits
		if ((short) (fieldTypeDescriptor & (short)0x8000) == (short)0x8000) {
			// With the high bit set, the low 15 bits hold the type code itself: 0x8005 gives I,
			// and any code other than 2 to 5 is rejected.
			primType = (short) (fieldTypeDescriptor & (short)0x7fff);
			switch (primType) {
			case 2:
				return "Z";
			case 3:
				return "B";
			case 4:
				return "S";
			case 5:
				return "I";
			default:
				throw new VerifierError("Invalid type descriptor");
			}
		} else {
			// Otherwise the value is a type descriptor offset, which must decode to exactly one
			// type.
			Vector fieldDesc = getTypeDescrStr(fieldTypeDescriptor);
			if (fieldDesc.size() == 0 || fieldDesc.size() > 1) {
				throw new VerifierError("Invalid type descriptor");
			}
			return (String)fieldDesc.elementAt(0);
		}
	}
	
	/**
	 * All decoded types but the last form the parameter list, and the last is the return type:
	 * types I, S, V give (IS)V. Results are cached by descriptor offset.
	 */
	public static String getMethodDescriptorString(int methodDescriptor) {
		String descr = classMethodDescriptors.get(new Integer(methodDescriptor));
		if (descr == null) {
			Vector typeDescriptorStrs = getTypeDescrStr((short) methodDescriptor);
			int typeCount = typeDescriptorStrs.size();
			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			for (int i = 0; i < typeCount - 1; i++) {
				buffer.append((String)typeDescriptorStrs.elementAt(i));
			}
			buffer.append(")" +  (String)typeDescriptorStrs.elementAt(typeCount - 1));
			descr = buffer.toString();
			classMethodDescriptors.put(new Integer(methodDescriptor), descr);
		}
		return descr;
	}
	
	private static Vector<String> getTypeDescrStr(short typeDescrRef) {
		Vector<String> out = new Vector<String>();
		Safeptr mem = Cap.typeDescr.at(typeDescrRef);
		int offset = 0, c;
		// The first value read is the number of nibbles to decode, including the four of each
		// class reference, and decoding starts at nibble index 2.
		short len = (short) mem.u1(offset);
		offset = 2;
		for (int i = offset; i < len + offset; i++) {
			StringBuffer buffer = new StringBuffer();
			switch (c = mem.nibble(i)) {
			case 1:
				out.add("V");
				break;
			case 2:
				out.add("Z");
				break;
			case 3:
				out.add("B");
				break;
			case 4:
				out.add("S");
				break;
			case 5:
				out.add("I");
				break;
			// Case 14 falls through into case 6, so an array of references gets [ before L.
			case 14:
				buffer.append("[");
			case 6:
				// class reference is encoded in the next four nibbles
				buffer.append("L");
				i++;
				// The next four nibbles form a 16-bit class reference, high nibble first: nibbles
				// 0, 1, 2, 3 give 0x0123, which getRefName turns into a name.
				c = mem.nibble(i) << 4;
				i++;
				c |= mem.nibble(i);
				i++;
				c <<= 8;
				c |= (mem.nibble(i) << 4);
				i++;
				c |= mem.nibble(i);
				buffer.append(CAPUtil.getRefName(c) + ";");
				out.add(buffer.toString());
				break;
			case 10:
				out.add("[Z");
				break;
			case 11:
				out.add("[B");
				break;
			case 12:
				out.add("[S");
				break;
			case 13:
				out.add("[I");
				break;
			default:
				throw new VerifierError("Invalid type descriptor for field");
			}
		}
		return out;
	}
	
	/**
	 * Returns the base-th base-26 digit of num, counting the least significant digit as 1: for num
	 * 27 and base 2, 27 % 26 is 1, value becomes 1, and 1 % 26 gives 1.
	 */
	private static byte getCharOffset(int num, int base) {
		int from_base = 0;
		int value = num;
		for (int i = 0; i < base; i++) {
			from_base = value % 26;
			value = (value - from_base) / 26;
		}
		return (byte) from_base;
	}
}
