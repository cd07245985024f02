/*
 * Provides three kinds of help for class debug info: a reflective text dump of an object, a parser
 * that turns a method descriptor into Java type names, and handling of a toString() entry that may
 * be synthesized. The dump starts at toStringAsInterface, which invokes each public no-argument,
 * non-void method and passes each result to the recursive add overloads. ensureHas_toString
 * appends a placeholder public toString()Ljava/lang/String; to a class's method array when none is
 * declared. isFake_toString later checks a VM class pool to see whether such a toString has a real
 * declaration.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.tee.tools.util.Utils;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Miscellaneous utilities to sanify the input class file
 *
 */
public class ClassDebugUtils {
	
	/**
	 * Build a string representation of the given instance from its parameterless, non-void methods.
	 */
	public static <T> String toStringAsInterface(Class<? extends T> cl, T inst, String nameMethod) {
		return toStringAsInterface("  ", cl, inst, nameMethod);
	}
	
	/**
	 * Convert a method signature string into a list of type names. The signature might be like "(I)V"
	 */
	public static List<String> parseSignature(String value) {
		// The surrounding parentheses are optional, so "(I[B)" and "I[B" parse alike; for example
		// "(ILjava/lang/String;)" gives ["int", "java.lang.String"].
		int pos = value.startsWith("(") ? 1 : 0;
		int length = value.endsWith(")") ? value.length() - 1 : value.length();
		
		ArrayList<String> retVal = new ArrayList<String>();
		
		int arrayDepth = 0;
		for (; pos < length; pos++) {
			char c = value.charAt(pos);
			if (c == '[') {
				arrayDepth += 1;
				continue;
				
			}

			String name = null;
			switch (c) {
			case 'B':
				name = "byte";
				break;
			case 'C':
				name = "char";
				break;
			case 'S':
				name = "short";
				break;
			case 'I':
				name = "int";
				break;
			case 'J':
				name = "long";
				break;
			case 'F':
				name = "float";
				break;
			case 'D':
				name = "double";
				break;
			case 'L':
				// An object type runs from 'L' to the next ';'. Moving pos onto the ';' lets the
				// loop's increment land on the first character of the following type, and slashes
				// become dots.
				int newPos = value.indexOf(';', pos);
				name = value.substring(pos + 1, newPos).replace('/', '.');
				pos = newPos;
				break;
			case 'Z':
				name = "boolean";
				break;
			// Any other character, including 'V', makes the whole call return null instead of a
			// partial list.
			default:
				/* Unknown signature */
				return null;
			}

			// Leading '[' marks are counted and become one "[]" suffix each, e.g. "[[I" gives
			// "int[][]". The count is reset after each type, so later types are unaffected.
			if (arrayDepth > 0) {
				StringBuilder str = new StringBuilder(name);
				for (int i = 0; i < arrayDepth; i++) {
					str.append("[]");
				}
				name = str.toString();
				arrayDepth = 0;
			}

			retVal.add(name); 
		}
		return retVal;
	}	

	private static <T> String toStringAsInterface(String prefix, Class<? extends T> cl, T inst, String nameMethod) {
		// The output looks like "(SimpleName nameValue\n  prop=value ...)". The value of the name
		// method comes straight after the class name and is left out of the property lines.
		StringBuilder retVal = new StringBuilder("(").append(cl.getSimpleName());
		Method nameMth = getMethod(cl, nameMethod);

		if (nameMth != null && isPrintable(nameMth)) {
			retVal.append(" ");
			add(retVal, "    ", nameMth, inst);
		}

		Method[] list = cl.getMethods();
		// Methods are sorted by name, and ties are ordered by hash code.
		Arrays.sort(list, new Comparator<Method>() {
			@Override
			public int compare(Method o1, Method o2) {
				int retVal = o1.getName().compareTo(o2.getName());
				return retVal != 0 ? retVal : o1.hashCode() - o2.hashCode();
			}
		});

		// Nested values of each property are indented two spaces deeper than the property lines at
		// this level.
		String childPrefix = "  " + prefix;

		for (Method m : list) {
			if (isPrintable(m) && (nameMth == null || !m.getName().equals(nameMth.getName()))) {
				retVal.append("\n").append(prefix).append(m.getName()).append("=");
				add(retVal, childPrefix, m, inst);
			}
		}
		retVal.append(")");
		return retVal.toString();
	}

	/**
	 * Descends through parameterized types that have exactly one type argument. A null type, a
	 * type that is not parameterized, or one with several arguments yields Object.class.
	 */
	private static Class getListParameter(Type type) {
		if (type == null)
			return Object.class;

		if (type instanceof ParameterizedType) {
			Type[] list = ((ParameterizedType) type).getActualTypeArguments();

			if (list.length == 1)
				return getListParameter(list[0]);
		}
		return Object.class;
	}

	/**
	 * Failures become text in the dump instead of exceptions, so one failing getter does not stop
	 * the rest. For InvocationTargetException, the exception thrown by the getter is shown.
	 */
	private static Object getValue(Method meth, Object inst) {
		if (meth == null) {
			return "ERROR:Unknown-Method";
		}

		try {
			return meth.invoke(inst);
		} catch (InvocationTargetException ex) {
			return "Can-Not-Get:" + ex.getTargetException();
		} catch (IllegalAccessException | IllegalArgumentException e) {
			return "Can-Not-Get:" + e;
		}
	}

	/**
	 * A null name, or no public no-argument method with that name, returns null, and the caller
	 * then prints no name part.
	 */
	private static Method getMethod(Class cl, String meth) {
		if (meth == null) {
			return null;
		}
		try {
			return cl.getMethod(meth);
		} catch (NoSuchMethodException | SecurityException e) {
			return null;
		}
	}
	
	/**
	 * Only methods that pass this test are ever invoked by the dump.
	 */
	private static boolean isPrintable(Method meth) {
		Class status = meth.getReturnType();
		return meth.getParameterTypes().length == 0 && !status.equals(Void.TYPE);
	}

	private static void add(StringBuilder retVal, String prefix, Method meth, Object inst) {
		Class status = meth.getReturnType();

		if (meth.getParameterTypes().length != 0) {
			// Skipping unknown method
			return;
		}

		if (status.equals(Void.TYPE)) {
			// Ignoring void objects
			return;
		}

		add(retVal, prefix, status, meth.getGenericReturnType(), getValue(meth, inst));
	}
	
	/**
	 * The order of the checks matters. String, byte[] and int[] are tested on the runtime value.
	 * List and arrays are tested on the declared type, with List first. Interface types recurse
	 * into toStringAsInterface one level deeper. Anything else uses its own toString.
	 */
	private static <T> void add(StringBuilder retVal, String prefix, Class<? extends T> status, Type generic, T val) {
		String childPrefix = "  " + prefix;
		// Process value

		if (val == null) {
			retVal.append("null");
		} else if (val instanceof String) {
			retVal.append('"').append(val).append('"');
		} else if (val instanceof byte[]) {
			retVal.append(Utils.canonize((byte[]) val));
		} else if (val instanceof int[]) {
			retVal.append("[");
			int[] ar = (int[]) val;
			for (int i = 0; i < ar.length; i++) {
				if (i != 0) {
					retVal.append(", ");
				}
				retVal.append(ar[i]);
			}
			retVal.append("]");
		} else if (List.class.isAssignableFrom(status)) {
			Class elemType = getListParameter(generic);
			List asList = (List) val;
			int length = asList.size();
			retVal.append("(");
			// Each element goes on its own line one level deeper than the list's prefix, and a
			// space separates it from the next element.
			prefix = childPrefix;
			childPrefix = "  " + prefix;
			for (int i = 0; i < length; i++) {
				retVal.append("\n").append(prefix);

				add(retVal, childPrefix, elemType, null, asList.get(i));
				if (i != length - 1)
					retVal.append(" ");
			}
			retVal.append(")");
		} else if (status.isArray()) {
			Class elemType = status.getComponentType();
			int length = Array.getLength(val);

			retVal.append("[");
			prefix = childPrefix;
			childPrefix = "  " + prefix;
			for (int i = 0; i < length; i++) {
				retVal.append("\n").append(prefix);
				add(retVal, childPrefix, elemType, null, Array.get(val, i));

				if (i != length - 1)
					retVal.append(" ");
			}
			retVal.append("]");
		} else if (status.isInterface()) {
			retVal.append(toStringAsInterface(childPrefix, status, val, null));
		} else {
			retVal.append(val);
		}
	}

	/**
	 * Returns without change when a public, non-static toString with signature
	 * ()Ljava/lang/String; already exists. A static or non-public toString does not count, so one
	 * is appended.
	 */
	public static void ensureHas_toString(ClassFileTokens.ClassDebugInfoImpl cdil) {

		for (ClassFileTokens.MethodDebugInfoImpl method : cdil.methods) {
			boolean isPublicInstanceMethod =
					Modifier.isPublic(method.access_flags) &&
					Modifier.isStatic(method.access_flags) == false;
			boolean isSameSignature =
					"toString".equals(method.name) &&
					"()Ljava/lang/String;".equals(method.getSignatureRaw());
			
			if (isSameSignature && isPublicInstanceMethod) {
				return;
			}
		}
		
		append_dummy_toString_to_class(cdil);
	}

	private static void append_dummy_toString_to_class(ClassFileTokens.ClassDebugInfoImpl cdil) {
		/* Add an emulated toString() method */
		ClassFileTokens.MethodDebugInfoImpl[] methods1 = cdil.methods;
		// The new method's index is the old array length, which is its slot in the new array; for
		// example, with 5 methods it gets index 5 in an array of 6.
		int toStringIndex = cdil.methods.length;
		ClassFileTokens.MethodDebugInfoImpl dummy_toString = 
				new ClassFileTokens.MethodDebugInfoImpl(cdil, toStringIndex, "toString", "()Ljava/lang/String;");
		dummy_toString.access_flags = Modifier.PUBLIC;
		// An empty line table gives the placeholder no source lines.
		dummy_toString.line_table = new ClassFileTokens.LineInfo[0];

		ClassFileTokens.MethodDebugInfoImpl[] methods2 = new ClassFileTokens.MethodDebugInfoImpl[methods1.length + 1];
		System.arraycopy(methods1, 0, methods2, 0, methods1.length);
		methods2[methods1.length] = dummy_toString;

		cdil.methods = methods2;
		
		// method_count is kept equal to the new array length.
		cdil.method_count = methods2.length;
	}

	/**
	 * Only a public instance toString()Ljava/lang/String; can count as fake. For the pool's system
	 * class the answer is always true. Otherwise the superclass chain is walked from cdi up to,
	 * but not including, java.lang.Object. A matching name and raw signature in any class on that
	 * chain gives false, and reaching the end of the chain gives true.
	 */
	public static boolean isFake_toString(ClassDebugInfo cdi, MethodDebugInfo mdi, VMClassPool pool) {
		boolean isPublicInstanceMethod =
				Modifier.isPublic(mdi.getAccessFlags()) &&
				Modifier.isStatic(mdi.getAccessFlags()) == false;
		boolean isSameSignature =
				"toString".equals(mdi.getName()) &&
				"()Ljava/lang/String;".equals(mdi.getSignatureRaw());
		
		if (isPublicInstanceMethod &&
			isSameSignature) {
			if (pool.getSystemClass() == cdi) {
				return true;
			}
			
			ClassDebugInfo objectCdi = pool.getClassBySignature("Ljava/lang/Object;");
			
			while (cdi != null && cdi != objectCdi) {
				for (MethodDebugInfo meth: cdi.getAllMethodInfo()) {
					if (meth.getName().equals(mdi.getName()) &&
						meth.getSignatureRaw().equals(mdi.getSignatureRaw())) {
						return false;
					}
				}
				// The superclass is turned into JNI signature form for the pool lookup; a null
				// result ends the loop.
				String parent = VMClassPool.getJNISignature(cdi.getSuperClass());
				cdi = pool.getClassBySignature(parent);
			}
			return true;
		}
		return false;
	}
}
