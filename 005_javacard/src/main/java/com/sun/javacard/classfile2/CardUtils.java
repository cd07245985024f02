package com.sun.javacard.classfile2;

import com.sun.javacard.constpool.ClassRef;
import com.sun.javacard.constpool.FieldReference;
import com.sun.javacard.constpool.InterfaceMethodRef;
import com.sun.javacard.constpool.MemberRef;
import com.sun.javacard.constpool.MemberReference;
import com.sun.javacard.debug.DebugComponent;
import com.sun.javacard.jcasm.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Holds a name, signature, owner name, access flags and slot shared
 * by several structures, together with static helpers for type
 * descriptors, names and comment lines.
 */

public class CardUtils {
    /**
     * The slot starts at 255 until setSlot is called. The copy constructor carries it over.
     */
    protected int slot = 255;
    protected String name;
    protected int accessFlags;
    protected String signature;
    protected String ownerName;
    protected boolean marked;

    public static boolean verbose;
    public static int maxErrors;
    public static int indentWidth;
    public static int errorLimit;
    public static byte[] outputBuffer;
    public static DebugComponent reader;
    public static int fileCount;
    public static int tokenCount;


    public CardUtils() {}

    /**
     * Copies every field except marked, so a copy always starts unmarked.
     */
    public CardUtils(CardUtils src) {
	this.slot = src.slot;
	this.name = src.name;
	this.accessFlags = src.accessFlags;
	this.signature = src.signature;
	this.ownerName = src.ownerName;
    }

    public final String getName() { return name; }

    public final int getAccessFlags() { return accessFlags; }

    public final void setAccessFlags(int i) { accessFlags = i; }

    public final String getSignature() { return signature; }

    public final void setSignature(String s) { signature = s; }

    public final int getSlot() { return slot; }
    
    public final void setSlot(int n) { slot = n;}
    
    public boolean isInterface() {
       // These are the class file access bits: 0x200 ACC_INTERFACE, 0x1 ACC_PUBLIC, 0x10
       // ACC_FINAL, 0x400 ACC_ABSTRACT and 0x2000 ACC_ANNOTATION.
       return (accessFlags & 0x200) != 0;
    }

    public final boolean isPublic() {
	return (accessFlags & 0x1) != 0;
    }

    public final boolean isFinal() {
	return (accessFlags & 0x10) != 0;
    }

    public final boolean isAbstract() {
	return (accessFlags & 0x400) != 0;
    }

    public final boolean isAnnotation() {
	return (accessFlags & 0x2000) != 0;
    }

    public final void setAbstract(boolean flag) {
	accessFlags = accessFlags | 0x400;
    }
    public final void setMarked(boolean flag) { marked = flag; }
    public boolean isMarked() { return marked; }

    /**
     * Return a string for a comment line in a jcasm file
     *
     * For example:
     *     toComment("A Comment") --> "\t\t// A Comment"
     *
     * @param comment The comment text string
     * @return comment text string with the comment line prefix
     */
    public static String toComment(String comment) {
        return new String("\t\t// " + comment);
    }

    /**
     * Return a string for a class info comment line
     *
     * For example:
     *     toCommentName(ClassRef("foo")) --> "\t\t// foo"
     *
     * @param classRef The class information field
     * @return class name string with the comment line prefix
     */
    public static String toCommentName(ClassRef classRef) {
        return new String("\t\t// "
	                  + classRef.getValue());
    }

    /**
     * Return a string for a field and method comment line
     *
     * For example:
     *     toCommentField(NameAndType("foo", "I")) --> "\t\t// fooI"
     *
     * @param nat  The field string and its type string
     * @return name and type string with the comment line prefix
     */
    public static String toCommentField(NameAndType nat) {
        return new String("\t\t// " +
                          nat.getName() + nat.getDescriptor());
    }

    /**
     * Return a string for an instruction comment line
     *
     * For example, for a super reference to member "f" of class "Foo"
     * with descriptor "I" the result is "\t\t// super(Foo).fI"
     *
     * @param memberRef The member reference
     * @return representation string for the argument memberRef with 
     *         the comment line prefix
     */
    public static String toCommentInstruction(MemberReference memberRef) {
        // A FieldReference is shown with a super(Class) prefix. An InterfaceMethodRef omits the
        // class name. Every other reference is shown as Class.nameDescriptor.
        if (memberRef instanceof FieldReference) {
            return new String("\t\t// super(" +
                              memberRef.getClassName() + ")" + "." +
                              memberRef.getName() +
                              memberRef.getDescriptor());
        }
        if (memberRef instanceof InterfaceMethodRef) {
            return new String("\t\t// " +
                              memberRef.getName() +
                              memberRef.getDescriptor());
        }
        return new String("\t\t// " +
                          memberRef.getClassName() + "." +
                          memberRef.getName() +
                          memberRef.getDescriptor());
    } 

    /**
     * Return a string for a field comment line
     *
     * For example, for member "f" of class "Foo" with descriptor "I"
     * the result is "\t\t// int Foo.f"
     *
     * @param memberRef The member reference
     * @return type, class and member name string with the comment line prefix
     */
    public static String toCommentField(MemberRef memberRef) {
        return new String("\t\t// " +
                          javaTypeName(memberRef.getDescriptor()) + " " +
                          memberRef.getClassName() + "."  + memberRef.getName());
    }


    /**
     * Return a string representation for <code>type</code> with 
     * optional argument <code>classRef</code>. For example,
     * <code>toCommentType(14, ClassRef("java/lang/Object"))
     * </code>
     * returns "\t\t// T_REFERENCE java/lang/Object".
     *
     * @param tag const 8-bit indicating the constant member type
     * @param classRef optional argument providing the class name information
     * @return reference type information with optional class name string
     */
    public static String toCommentType(int tag, ClassRef classRef) {

        String refWord = null;
        // Only tags 0 and 10 to 14 are named. Any other tag leaves refWord null, and string
        // concatenation then prints "null".
        switch (tag) {
            case 0:
                refWord = new String("T_CLASSORINTERFACE");
                break;
            case 10:
                refWord = new String("T_BOOLEAN");
                break;
            case 11:
                refWord = new String("T_BYTE");
                break;
            case 12:
                refWord = new String("T_SHORT");
                break;
            case 13:
                refWord = new String("T_INT");
                break;
            case 14:
                refWord = new String("T_REFERENCE");
                break;
	}

	// Without a classRef, only the type word follows the comment prefix.
	if (classRef == null) {
	    return new String("\t\t// " + refWord);
	}
        return new String("\t\t// " +
                          refWord + " " + classRef.getValue());
    }


    /**
     * Determine the amount of slots that field takes from the 
     * field's type descriptor.  A fieldDescriptor which has a 
     * type code of int (3) takes two slots.
     * For all other types, one slot is returned.
     *
     * @param fieldDescriptor Field's type descriptor  
     * @return the amount of slots (1 or 2) is returned
     */
    public static int wordSize(String fieldDescriptor) {
        // Only the exact descriptor "I" (type code 3) counts as two slots. For example,
        // wordSize("I") is 2, while wordSize("J") and wordSize("Ljava/lang/Object;") are 1.
        if (typeCode(fieldDescriptor) != 3) {
            return 1;
        }
        return 2;
    }

    
    /**
     * Given a field type descriptor, this method determines its
     * type code and return.
     *
     * @param typeDescriptor field type descriptor String
     * @return the following type code values are returned:
     *        reference type : 0xa
     *        byte  type     : 0x1
     *        short type     : 0x2
     *        int   type     : 0x3
     *        long  type     : 0x4
     *        float type     : 0x5
     *        double type    : 0x6
     *        boolean type   : 0x1
     *        char type      : 0x8
     *        void type      : 0x9
     *        otherwise      : 0x0
     * @exception NullPointerException If <code>typeDescriptor</code> is null.
     */
    public static int typeCode(String typeDescriptor) {
        // The prefix tests run before the exact matches, so every object or array descriptor maps
        // to 10. "Z" shares code 1 with "B", code 7 is never returned, and the empty string yields
        // 0.
        if (typeDescriptor.startsWith("L")) {
            return 10;
        }
        if (typeDescriptor.startsWith("[")) {
            return 10;
        }
        if (typeDescriptor.equals("B")) {
            return 1;
        }
        if (typeDescriptor.equals("S")) {
            return 2;
        }
        if (typeDescriptor.equals("I")) {
            return 3;
        }
        if (typeDescriptor.equals("J")) {
            return 4;
        }
        if (typeDescriptor.equals("F")) {
            return 5;
        }
        if (typeDescriptor.equals("D")) {
            return 6;
        }
        if (typeDescriptor.equals("Z")) {
            return 1;
        }
        if (typeDescriptor.equals("C")) {
            return 8;
        }
        if (typeDescriptor.equals("V")) {
            return 9;
        }
        return 0;
    }

    
    /**
     * Translate a type descriptor into a human-readable type name.
     *
     * @param typeDescriptor      Field type descriptor
     * @return                     A human-readable type name
     */

    public static String javaTypeName(String typeDescriptor) {
	// Follows the same order as typeCode. Anything unmatched, including the empty string, is
	// "undefined".
	if (typeDescriptor.startsWith("L"))
	    return "reference";
	if (typeDescriptor.startsWith("["))
	    return "reference";
	if (typeDescriptor.equals("B"))
	    return "byte";
	if (typeDescriptor.equals("S"))
	    return "short";
	if (typeDescriptor.equals("I"))
	    return "int";
	if (typeDescriptor.equals("J"))
	    return "long";
	if (typeDescriptor.equals("F"))
	    return "float";
	if (typeDescriptor.equals("D"))
	    return "double";
	if (typeDescriptor.equals("Z"))
	    return "boolean";
	if (typeDescriptor.equals("C"))
	    return "char";
	if (typeDescriptor.equals("V"))
	    return "void";
	return "undefined";
    }


    /**
     * Determines the number of bytes that is needed to represent a
     * signed constant: 1 for values in [-128, 127], 2 for values in
     * [-32768, 32767], and 3 otherwise.
     *
     * @param constant  Const integer value
     * @return size     1, 2, or 3 is returned
     */
    public static int constantSize(int constant) {
        // Signed ranges. For example, 127 gives 1, 128 gives 2, -32768 gives 2 and 32768 gives 3.
        // Every larger magnitude also gives 3.
        if ((constant < 0x80) && (constant >= -0x80)) {
            return 1;
        } else if ((constant < 0x8000) && (constant >= -0x8000)) {
            return 2;
        } else {
            return 3;
        }
    }

    
    /**
     * Determines the number of stack slots a set of arguments take
     * from their type descriptors. Arguments of type int take two
     * slots, all others one.
     *
     * @param typeDescriptor Method type descriptor 
     * @return   number of slots used by the argument list
     *        
     */
    public static int argumentSlots(String typeDescriptor) {
        // For example, "(BIS)V" gives codes 1, 3 and 2, so 1 + 2 + 1 = 4 slots. "()V" gives 0.
        int[] typeCodes = argumentTypeCodes(typeDescriptor);
        int slots = 0;
        for (int i = 0; i < typeCodes.length; i++) {
            if (typeCodes[i] == 3) {
                slots += 2;
            } else {
                slots += 1;
            }
        }

        return slots;
    }


    /**
     * Return an array of integer type codes, one for each argument
     * included in the argument list specified by <code>typeDescriptor</code>
     *
     * @param typeDescriptor A string indicating the member type
     * @return An array of int-type code(s)
     */
    public static int[] argumentTypeCodes(String typeDescriptor) {
        String[] argumentDescriptors =
                 CardUtils.splitArgumentDescriptors(typeDescriptor);
        int result[] = new int[argumentDescriptors.length];
        for (int i=0; i < result.length; i++) {
            result[i] = CardUtils.typeCode(argumentDescriptors[i]);
        }
        return result;
    }


    /**
     * Split a list of argument descriptors into individual
     * type descriptors.  For example,
     * descriptor = "(BILjava/lang/Object;)V", would result in
     * String[] {B, I, Ljava/lang/Object;} being returned.
     *
     * @param typeDescriptor A string indicating the member type
     * @return  An array of string indicating various argument type(s)
     */
    public static String[] splitArgumentDescriptors(String typeDescriptor) {
        // A null or a descriptor without a leading '(' raises ClassFormatError instead of a
        // NullPointerException.
        if (typeDescriptor == null) { throw new ClassFormatError(); }

        if (!typeDescriptor.startsWith("(")) { throw new ClassFormatError(); }

        int e = 1;
        // Sized to the whole descriptor length. That is an upper bound, since each argument takes
        // at least one character; the array is trimmed below.
        String result[] = new String[typeDescriptor.length()];
        int i = 0;
        // Scans from just after '(' up to the closing ')' or the end of the string.
        while (e != typeDescriptor.length() && typeDescriptor.charAt(e) != ')'){
            int s = e;
	    if (typeDescriptor.charAt(e) == 'L') {
		// An object type runs up to and including the next ';'.
		e = typeDescriptor.indexOf(";", e) + 1;
	    } else if (typeDescriptor.charAt(e) == '[') {
		// All array dimensions are consumed, then the element type: an object name through ';' or
		// one primitive character. So "[[I" is a single argument.
		while (typeDescriptor.charAt(e) == '[')
		    e++;
		if (typeDescriptor.charAt(e) == 'L') {
		    e = typeDescriptor.indexOf(";", e) + 1;
		} else {
		    e += 1;
		}
	    }
	    else {
		e += 1;
	    }
            result[i] = typeDescriptor.substring(s, e);
            i += 1;
        }

        // Reaching the end without a ')' means the argument list is unterminated.
        if (e == typeDescriptor.length()) { throw new ClassFormatError(); }

        // Only the i filled entries are kept; "()V" yields an empty array.
        String finalResult[] = new String[i];
        System.arraycopy(result, 0, finalResult, 0, i);

        return finalResult;
    }


    /**
     * Return the type code of the return type of a method descriptor.
     * @param typeDescriptor A string indicating the member type
     *        from which the return type code is taken
     * @return The return type code of <code>typeDescriptor</code>
     **/
    public static int returnTypeCode(String typeDescriptor) {
	    // When there is no ')', paren is -1 and the whole string is used, so "I" gives 3.
	    int paren = typeDescriptor.lastIndexOf(")");
	    return CardUtils.typeCode(typeDescriptor.substring(paren + 1));
    }

    /**
     * Return a type descriptor representing the return value
     * for this type descriptor <code>value</code>
     *
     * @param typeDescriptor A string indicating the member type
     *        of the returned member descriptor
     * @return A string indicating the return type of
     *         <code>value</code>
     **/
    public static String returnDescriptor(String typeDescriptor) {
	// For example, "(I)V" gives "V"; a string without ')' comes back whole.
	int paren = typeDescriptor.lastIndexOf(")");
	return typeDescriptor.substring(paren + 1);
    }


    //
    // Naming methods
    //

    /**
     * Return the package from a fully-qualified class name. For example,
     * <code>packageOf("foo/bar")</code> returns "foo".
     *
     * @param className A string indicating the fully-qualified
     *        class name.
     * @return A string indicating the package name of <code>className</code>
     * If the className argument does not contain any slash, "" is returned.
     * @exception NullPointerException If <code>className</code> is null.
     **/
    public static String packageOf(String className) {
        int i;
        // For example, "foo/bar/Baz" gives "foo/bar". A name with no slash gives "".
        if ((i = className.lastIndexOf('/')) == -1) {
            return new String("");
        }

        return className.substring(0, i);
    }

    /**
     * Returns a simple class name string from a fully-qualified class name.
     * For example, <code>simpleClassName("foo/bar")</code> returns "bar".
     *
     * @param className A string indicating the fully-qualified
     *                  class name
     * @return A string indicating simple class name of <code>className</code>
     * @exception NullPointerException If <code>className</code> is null.
     **/
    public static String simpleClassName(String className) {
        int i;
        // For example, "foo/bar/Baz" gives "Baz". A name with no slash comes back unchanged.
        if ((i = className.lastIndexOf('/')) == -1) {
            return className;
        }

        return className.substring(i + 1);
    }

    /**
     * Return a fully-qualified name for a class descriptor.
     * For example, <code>classNameFromDescriptor("Lbar;")</code> returns "bar".
     *
     * @param descriptor A string indicating the fully- qualified
     *                   class name descriptor
     * @return A string indicating class name 
     * If the descriptor does not start either with 'L' or "[L",
     * a null is returned. 
     */
    public static String classNameFromDescriptor(String descriptor) {
      // Strips the leading "L" or "[L" and the last character. Only one array level is recognized:
      // "[[Lfoo;" gives null.
      if (descriptor.startsWith("L")) {
	return(descriptor.substring(1, descriptor.length()-1));
      } else {
	if (descriptor.startsWith("[L")) {
	  return(descriptor.substring(2, descriptor.length()-1));
	}
      }
      return null;
    }

    /**
     * Return an unqualified name for a fully-qualified member name.
     * For example, <code>unqualifiedName("foo/bar")</code> returns "bar".
     *
     * @param qualifiedName A string indicating the 
     *        qualified name of a member
     * @return A string indicating unqualified name of a field
     */
    public static String unqualifiedName(String qualifiedName) {
        int i;
        // Keeps the text after the last '/', so "a/b/c" gives "c".
        if ((i = qualifiedName.lastIndexOf('/')) == -1) {
            return qualifiedName;
        }
        i++;
        return qualifiedName.substring(i, qualifiedName.length());
    }

    /**
     * Convert a (member name, descriptor) pair into a Java-style
     * method signature, e.g.
     * <code>("foo", "(Ljava/lang/String;S[I)V")</code>
     * returns <code>"foo(java.lang.String, short, int[])"</code>
     *
     * @param  member A member string 
     * @param descriptor A string indicating descriptor
     *        of the method
     * @return A Java style method signature 
     */
    public static String toJavaSignature(String member, String descriptor) {
	int i;
	StringBuffer buf = new StringBuffer();
	// Only the arguments are listed; the return type after ')' is not shown.
	buf.append(member + "(");
	    String[] typeDescriptor = 
		CardUtils.splitArgumentDescriptors(descriptor);
	    for (i=0; i<typeDescriptor.length; i++) {
		String d = typeDescriptor[i];
		// Primitives and one-level primitive arrays map to Java keywords. Object descriptors lose
		// their prefix and ';' and get '.' for '/'. Note that "[Lfoo;" prints as "foo", without
		// brackets.
		String javaName = 
		    (d.equals("V") ? "void"
		     : d.equals("B") ? "byte"
		     : d.equals("S") ? "short"
		     : d.equals("I") ? "int"
		     : d.equals("Z") ? "boolean"
		     : d.equals("[B") ? "byte[]"
		     : d.equals("[S") ? "short[]"
		     : d.equals("[I") ? "int[]"
		     : d.equals("[Z") ? "boolean[]" : 
		     d.equals("J") ? "long" : 
		     d.equals("F") ? "float" : 
		     d.equals("D") ? "double" : 
		     d.equals("C") ? "char" : 
		     // Primitive arrays not handled above, else class names with '/' replaced by '.'
		     !d.startsWith("L") && !d.startsWith("[L") ?
		     (d.equals("[J") ? "long[]" : 
		      d.equals("[F") ? "float[]" : 
		      d.equals("[D") ? "double[]" : 
		      d.equals("[C") ? "char[]" : null) :
		     classNameFromDescriptor(d).replace('/', '.'));
		buf.append(javaName);
		// The separator goes only between entries, never after the last one.
		if (i != typeDescriptor.length - 1) {
		    buf.append(", ");
		}
	    }
	    buf.append(")");
	return buf.toString();
    }

    /**
     * Return the unqualified name of a package
     * used to create an export file name
     * 
     * @param packageName of the exporting package
     * @return Unqualified name of the package
     *         with "exp" extension
     */
    public static String exportFileName(String packageName) {
        // For example, "javacard/framework" gives "framework.exp".
        return new String(unqualifiedName(packageName) + ".exp");
    }

    
    /**
     * Return the unqualified name of a package used to create an
     * assembly output file name
     * 
     * @param packageName of the assembly output file
     * @return Unqualified name of the package with "jca" extension
     */
    public static String jcaFileName(String packageName) {
        return new String(unqualifiedName(packageName) + ".jca");
    }


    //
    // Consistency checking methods
    //
    /**
     * Return the current stack trace as text
     */
    private static String stackTraceText() {
        // A new Throwable records the current call stack without being thrown.
        Throwable t = new Throwable();
        ByteArrayOutputStream traceStream = new ByteArrayOutputStream();
        PrintWriter traceWriter = new PrintWriter(traceStream);
        t.printStackTrace(traceWriter);
        // PrintWriter buffers its output, so it must be flushed before the stream bytes are read.
        traceWriter.flush();
	return traceStream.toString();
    }

    /**
     * Assert a pre-condition
     * @param cond   A boolean condition to check
     * @param msg    An error message string
     */
    public static void requireCondition0(boolean cond, String msg) {
	// The three requireCondition methods differ only in their message key. On a false condition
	// they print the message and the stack trace, then call System.exit(1), so they never return.
	if (cond) {
	    return;
	}
        System.err.println(Formatter.format("assert.0", new Object[] {msg}));
        System.err.println(stackTraceText());
        System.exit(1);
    }

    /**
     * Assert an in-block condition
     * @param cond   A boolean condition to check
     * @param msg    An error message string
     */
    public static void requireCondition1(boolean cond, String msg) {
	if (cond) {
	    return;
	}
        System.err.println(Formatter.format("assert.1", new Object[] {msg}));
        System.err.println(stackTraceText());
        System.exit(1);
    }

    /**
     * Assert a post-condition
     * @param cond   A boolean condition to check
     * @param msg    An error message string
     */
    public static void requireCondition2(boolean cond, String msg) {
	if (cond) {
	    return;
	}
        System.err.println(Formatter.format("assert.2", new Object[] {msg}));
        System.err.println(stackTraceText());
        System.exit(1);
    }
}
