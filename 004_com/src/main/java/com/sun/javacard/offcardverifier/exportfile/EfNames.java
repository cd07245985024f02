package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.util.HashSet;

/** Provides methods for syntax verification of descriptors and names.*/
public class EfNames {    
    /** set of reserved Java words*/
    private static HashSet reservedIdentifiers;

    static{
        String[] reserved ={
                "abstract",
                "boolean",
                "break",
                "byte",
                "case",
                "catch",
                "class",
                "continue",
                "default",
                "do",
                "else",
                "extends",
                "final",
                "finally",
                "for",
                "goto",
                "if",
                "implements",
                "import",
                "instanceof",
                "int",
                "interface",
                "new",
                "package",
                "private",
                "protected",
                "public",
                "return",
                "short",
                "static",
                "super",
                "switch",
                "this",
                "throw",
                "throws",
                "try",
                "void",
                "while",
                "true",
                "false",
                "null",
        };
        reservedIdentifiers = new HashSet();
        for (int i=0; i<reserved.length; i++) {
            reservedIdentifiers.add( reserved[i] );
        }
    }
    
    /** True if s is syntactically correct Java class name*/
    public static boolean validClassName(String s) {
        // Splits on '/' and needs every segment to be a non-reserved identifier, so "a//b", a
        // leading slash and a trailing slash all fail on an empty segment.
        for(;;) {
            int slash = s.indexOf('/');
            if (slash < 0) {
                return validIdentifier( s );
            }
            else if (!validIdentifier( s.substring(0,slash) )) {
                return false;
            }
            s = s.substring(slash + 1);
        }
    }
    
    /**
     * True if s can stand as a superclass name in the debug component: a valid class name, or
     * "null", which the debug component records for a class without superclass.
     */
    public static boolean validClassNameForSuperClassInDebugComp(String s) {
        return s.equals("null") || validClassName(s);
    }

    /** Returns the name without a leading "AID:" (an AID of 5 to 16 bytes in hex) */
    static String withoutAID(String name) {
        return name.replaceFirst("^([0-9a-fA-F]{2}){5,16}:", "");
    }

    /** True if s is syntactically correct Java source file name*/
    public static boolean validSrcFileName(String s) {
        for(;;) {
            int dot = s.indexOf('.');
            if (dot < 0) {
                return validIdentifier( s );
            }
            else if (! validIdentifier( s.substring(0,dot))) {
                return false;
            }
            s = s.substring(dot + 1);
        }
    }
    
    /** True if s is syntactically correct Java package name*/
    public static boolean validPackageName(String s) {
        // The empty string is the default package, so it is valid.
        return s.length() == 0 || validClassName( s );
    }
    
    /** Returns true if the desriptor represents a reference type*/
    public static boolean isFieldReferenceType( String s ) {
        // Assumes a non-empty descriptor that has already passed validFieldDescriptor; an empty
        // string throws StringIndexOutOfBoundsException.
        final char firstChar = s.charAt( 0 );
        switch ( firstChar ) {
        case 'B' : 
        case 'I' : 
        case 'S' :
        case 'Z' : 
            return false;
        case 'L' : 
        case '[' :
            return true;
        default:
            throw new VerifierError( "EfField.6",s );
        }
    }

    /** True if s is syntactically correct Java field name*/
    public static boolean validFieldName(String s) {
        return validIdentifier( s );
    }
    
    /** True if s is syntactically correct Java method name*/
    public static boolean validMethodName(String s) {
        // <init> is the one non-identifier name allowed; <clinit> is rejected.
        return s.equals( "<init>" ) || validIdentifier( s );
    }
    
    /** True if s is syntactically correct Java identifier*/
    private static boolean validIdentifier(String s) {
        if (s.length() == 0) {
            return false;
        }
        // Letter classes follow the platform's Character rules, so non-ASCII letters are accepted.
        if (!Character.isJavaIdentifierStart( s.charAt(0) )) {
            return false;
        }
        for (int i=1; i<s.length(); i++) {
            if (!Character.isJavaIdentifierPart( s.charAt(i) )) {
                return false;
            }
        }
        return !reservedIdentifiers.contains(s);
    }
    
    /** True if s is syntactically correct type desriptor*/
    public static boolean validFieldDescriptor(String s) {
        // A return of -1 never equals a length, so malformed input fails; trailing characters also
        // fail, for example "II" gives 1, not 2.
        return checkDescriptor(s, 0) == s.length();
    }
    
    /** True if s is syntactically correct method desriptor*/
    public static boolean validMethodDescriptor(String s) {
        final int len = s.length();
        if (len == 0) {
            return false;
        }
        if (s.charAt(0) != '(') {
            return false;
        }
        int i = 1;
        for (;;) {
            if (i >= len) {
                return false;
            }
            if (s.charAt(i) == ')') {
                i++;
                // A V is allowed only as the return type, right after ')'; checkDescriptor has no
                // V case, so a void parameter is rejected.
                if (i == len-1 && s.charAt(i) == 'V') {
                    return true;
                } 
                // Example: in "(I[LA;)S", the parameters end at index 7, and S returns 8, which
                // equals len.
                return checkDescriptor(s, i) == len;
            }
            i = checkDescriptor(s, i);
            if (i < 0) {
                return false;
            }
        }
    }
    
    /** Helper for validMethodDescriptor and validFieldDescriptor*/
    private static int checkDescriptor(String s, int pos) {
        if (pos >= s.length()) {
            return -1;
        }
        switch(s.charAt( pos )) {
        case 'B' : 
        case 'I' : 
        case 'S' :
        case 'Z' : 
            return pos + 1;
        case 'L' :
            {
                int semicolon = s.indexOf(';', pos+1);
                if (semicolon < 0 || 
                    !validClassName(s.substring(pos+1, semicolon))) {
                    return -1;
                }
                return semicolon + 1;
            }
        case '[' :
            // Array nesting depth is not limited, and "[" followed by nothing returns -1.
            return checkDescriptor(s, pos + 1);
        default: 
            return -1;
        }
    }

    /** Returns fully qualified Java class name from fully qualified Java identifier*/
    static String prettyClass(String name) {
        return name.replace('/','.');
    }
     
    /** Returns human-readable representation of a field declaration*/
    static String prettyField(String name, String descr) {
        StringBuffer sb = new StringBuffer();
        prettyDescriptor(descr, 0, sb);
        sb.append(' ');
        sb.append(name);
        return sb.toString();
    }
    
    /** Returns human-readable representation of a method declaration*/
    static String prettyMethod(String name, String descr) {
        StringBuffer sb = new StringBuffer();
        // Assumes a valid method descriptor: the return type is printed first, then the name and
        // the parameters.
        prettyDescriptor( descr, descr.indexOf(')')+1, sb);
        sb.append(' ');
        sb.append(name);
        sb.append('(');
        int pos = 1;
        // Example: "(IZ)V" becomes "void name(int, boolean)".
        if (descr.charAt(pos) != ')') {
           for(;;) {
                pos = prettyDescriptor(descr, pos, sb);
                if (descr.charAt(pos) == ')') {
                    break;
                }
                sb.append(", ");
            }
        }
        sb.append(')');
        return sb.toString();
    }
    
    /** Helper for prettyMethod and prettyField*/
    private static int prettyDescriptor(
        String descr,
        int pos,
        StringBuffer sb) {
        switch(descr.charAt( pos )) {
        case 'B': 
            sb.append("byte");
            return pos+1;
        case 'I': 
            sb.append("int");
            return pos+1;
        case 'L': 
            {
                int semicolon = descr.indexOf(';', pos+1);
                sb.append(prettyClass(descr.substring(pos+1, semicolon)));
                return semicolon + 1;
            }    
        case 'S': 
            sb.append("short");
            return pos+1;
        case 'V': 
            sb.append("void");
            return pos+1;
        case 'Z': 
            sb.append("boolean");
            return pos+1;
        case '[': 
            pos = prettyDescriptor(descr, pos+1, sb);
            sb.append("[]");
            return pos;
        }
        // An unknown character gives -1; the callers rely on descriptors already being validated.
        return -1;           
    }
          
 
}
