/*
 * Checks and formats Java names and type descriptors for the export-file verifier. Name checks
 * split on '/' or '.' and test each segment with isJavaIdentifier, which also rejects the keywords
 * loaded in the static block. Descriptor checks walk the string with scanType, which returns the
 * index just past one type or -1. The format helpers turn descriptors into source-style text
 * through appendType. Only B, Z, S and I, arrays, and L...; class types are recognised, and V is
 * accepted only as a method return type.
 */
package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.util.HashSet;

/**
 * This utility class handles Java type handling.
 */
public final class DescriptorUtil {

    // Set of keywords.
    private static HashSet keywords;

    static {
        // Names equal to any of these words fail isJavaIdentifier, so a segment such as "int" or
        // "null" makes a whole qualified name invalid.
        String[] words = {
            "abstract", "boolean", "break", "byte", "case", "catch", "class",
            "continue", "default", "do", "else", "extends", "final", "finally",
            "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "new", "package", "private", "protected", "public",
            "return", "short", "static", "super", "switch", "this", "throw",
            "throws", "try", "void", "while", "true", "false", "null" };
        keywords = new HashSet();
        for (int i = 0; i < words.length; i ++)
            keywords.add(words[i]);
    }

    // Check for internal qualified names and packages.

    public static boolean isValidInternalName(String s) {
        int n;
        // "java/lang/Object" is checked as "java", "lang" and then "Object"; a leading, trailing
        // or doubled slash leaves an empty segment, which fails.
        while ((n = s.indexOf('/')) >= 0) {
            if (!isJavaIdentifier(s.substring(0, n)))
                return false;
            s = s.substring(n+1);
        }
        return isJavaIdentifier(s);
    }

    // Check for qualified names and packages.

    public static boolean isValidQualifiedName(String s) {
        int n;
        // Same segment walk as isValidInternalName, but split on '.'.
        while ((n = s.indexOf('.')) >= 0) {
            if (!isJavaIdentifier(s.substring(0, n)))
                return false;
            s = s.substring(n+1);
        }
        return isJavaIdentifier(s);
    }

    // Check for package identifier.  The default (empty) package is legal.

    public static boolean isValidPackage(String s) {
        return s.length() == 0 || isValidInternalName(s);
    }

    // Check type descriptor for reference type.  The descriptor must be pre-checked.

    public static boolean isReferenceDescriptor(String d) {
        // Any other first char, including 'V', throws a VerifierException instead of returning
        // false.
        switch (d.charAt(0)) {
            case 'B':
            case 'Z':
            case 'S':
            case 'I':
                return false;
            case '[':
            case 'L':
                return true;
        }
        throw new VerifierException("EfField.6", d);
    }

    // Check for legal field name.

    public static boolean isValidFieldName(String s) {
        return isJavaIdentifier(s);
    }

    // Check for legal method name.

    public static boolean isValidMethodName(String s) {
        // "<init>" is the only name with angle brackets that passes.
        return s.equals("<init>") || isJavaIdentifier(s);
    }

    // Check for legal field descriptor.

    public static boolean isValidFieldDescriptor(String s) {
        // The whole string must be one type: "II" scans to 1, not 2, and fails.
        return scanType(s, 0) == s.length();
    }

    // Check for legal method descriptor.

    public static boolean isValidMethodDescriptor(String s) {
        int paramsStart;
        int paramsEnd;
        int length = s.length();
        if (length == 0)
            return false;
        if (s.charAt(0) != '(')
            return false;
        paramsStart = 1;
        // Parameter types are scanned one after another until ')'; reaching the end first, or any
        // bad type, fails.
        while (true) {
            if (paramsStart >= length)
                return false;
            if (s.charAt(paramsStart) == ')')
                break;
            paramsStart = scanType(s, paramsStart);
            if (paramsStart < 0)
                return false;
        }
        paramsEnd = paramsStart + 1;
        // For "(I[B)V" the scans stop at 2, then 4, where ')' is found; paramsEnd 5 equals
        // length-1 and holds 'V'. An empty return part makes scanType return -1.
        if (paramsEnd == length - 1 && s.charAt(paramsEnd) == 'V')
            return true;
        if (scanType(s, paramsEnd) == length)
            return true;
        return false;
    }

    /**
     * An empty string fails here, which is what rejects empty name segments above.
     */
    private static boolean isJavaIdentifier(String s) {
        if (s.length() == 0)
            return false;
            if (!Character.isJavaIdentifierStart(s.charAt(0)))
                return false;
            for (int i = 1; i < s.length(); i ++)
                if (!Character.isJavaIdentifierPart(s.charAt(i)))
                    return false;
            return !keywords.contains(s);
    }

    // Returns the index after the type starting at index, or -1 if invalid.

    private static int scanType(String d, int index) {
        // Each '[' only adds a dimension and moves on, so "[" or "[[" alone reaches the end and
        // gives -1.
        for (int i = index; i < d.length(); i ++) {
            switch (d.charAt(i)) {
                case 'B': // byte
                case 'Z': // boolean
                case 'S': // short
                case 'I': // int
                    return i + 1;
                case '[': // array of...
                    continue;
                case 'L': { // qualified reference type
                    // The class name runs up to the next ';': "Ljava/lang/Object;" returns the
                    // index just past the ';'.
                    int n = d.indexOf(';', i + 1);
                    if (n < 0 || !isValidInternalName(d.substring(i + 1, n)))
                        return -1;
                    return n + 1;
                }
                default:
                    return -1;
            }
        }
        return -1;
    }

    static String toClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    /**
     * Field name "count" with descriptor "[S" becomes "short[] count".
     */
    static String formatField(String name, String descriptor) {
        StringBuffer sb = new StringBuffer();
        appendType(descriptor, 0, sb);
        sb.append(' ');
        sb.append(name);
        return sb.toString();
    }

    static String formatMethod(String name, String descriptor) {
        StringBuffer sb = new StringBuffer();
        // The return type after ')' is written first, then the name and the parameters: "m" with
        // "(I[B)V" gives "void m(int, byte[])".
        int d = descriptor.indexOf(')') + 1;
        appendType(descriptor, d, sb);
        sb.append(' ');
        sb.append(name);
        sb.append('(');
        d = 1;
        // With "()V" there are no parameters, so the loop is skipped and only "()" is written.
        if (descriptor.charAt(d) != ')') {
            for (;;) {
                d = appendType(descriptor, d, sb);
                if (descriptor.charAt(d) == ')')
                    break;
                sb.append(", ");
            }
        }
        sb.append(')');
        return sb.toString();
    }

    private static int appendType(String d, int index, StringBuffer sb) {
        switch (d.charAt(index)) {
            case 'B': // byte
                sb.append("byte");
                return index + 1;
            case 'Z': // boolean
                sb.append("boolean");
                return index + 1;
            case 'S': // short
                sb.append("short");
                return index + 1;
            case 'I': // int
                sb.append("int");
                return index + 1;
            case 'V':
                sb.append("void");
                return index + 1;
            case '[': // array of...
                // The element type is written first and then "[]", so "[[I" becomes "int[][]".
                index = appendType(d, index + 1, sb);
                sb.append("[]");
                return index;
            case 'L': { // qualified reference type
                int n = d.indexOf(';', index + 1);
                sb.append(toClassName(d.substring(index + 1, n)));
                return n + 1; }
            // An unknown char is not written to sb, and -1 is returned in place of a next index.
            default:
                return -1;
        }
    }
}
