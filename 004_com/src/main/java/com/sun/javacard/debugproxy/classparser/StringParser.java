package com.sun.javacard.debugproxy.classparser;

import java.util.LinkedList;

public class StringParser {
    // Input: a string that is a method signature
    // Method return type and parameter types, that can be of any valid Java type
    // are converted to string names of those types instead of opaque Java types
    // Just return strings

    static public String parseSignature(String s)
    {
        String j = new String("");

        // Examine the signature, taking short-cuts
        // Strategy: The text within the parens is taken to determine the number
        // and type of the parameters.
        int i = 0;
        // Parameters sit between the leading '(' and the last ')'; for "(ILjava/lang/String;)V"
        // this gives "Params: int, java.lang.String" and "Return: void".
        int u = s.lastIndexOf(')');

        String s1 = new String(s.substring(1, u));
        j += "Params: ";

        if (s1.length() == 0) // no parameters exist
            j += "None";
        else {
            while (s1.length() != 0) {
                String s3 = getFirstParam(s1);

                if (i > 0)
                    j += ", ";

                j += parseDataType(s3);

                int a = s1.length();
                // Drop the token just read, so each pass moves on by exactly one type.
                s1 = s1.substring(s3.length(), a);
                i++;
            }
        }

        // Now get the return value

        int b = s.length();
        String s2 = new String(s.substring(u+1, b));
        j += "\n\t\t\tReturn: " + getReturnValue(s2);

        return j;
    }

    static public String getReturnValue(String stringAfterBracket) {
        String j = "";
        // With no ')' the index is -1, so the whole string is parsed.
        int u = stringAfterBracket.lastIndexOf(")");
        String toParse = stringAfterBracket.substring(u+1);

        j += parseDataType(toParse);

        return j;
    }

    static private String getFirstParam(String s) {
        String j = new String("");
        switch(s.charAt(0)) {
            case 'L':	// Reference
                // A reference token runs up to and includes the first ';', so the caller's
                // substring also skips the ';'.
                j = s.substring(0, s.indexOf(';') + 1);
                break;
            case 'S':
                j = "S";
                break;
            case 'C':
                j = "C";
                break;
            case 'J':
                j = "J";
                break;
            case 'V':
                j = "V";
                break;
            case 'B':
                j = "B";
                break;
            case 'Z':
                j = "Z";
                break;
            case 'F':
                j = "F";
                break;
            case 'I':
                j = "I";
                break;
            case 'D':
                j = "D";
                break;
            case '[':
                // Arrays keep every leading '[' on the token, so "[[IJ" yields "[[I" and the next
                // pass starts at "J".
                j = "[" + getFirstParam(s.substring(1));
                break;
            default:
                // An unknown tag takes the rest of the string, which ends the caller's loop.
                j = s;
        }

        return j;
    }

    // Converts the first data type it finds in the string to a Java string
    public static String parseDataType(String s)
    {
        String j = new String("");

        // An empty string throws here, because there is no first character.
        switch (s.charAt(0)) {
            case 'L':	// Reference
                j = parseClassNameRemoveFirst(s);
                break; 
            case 'S': 
                j = "short";
                break;
            case 'C':
                j = "char";
                break;
            case 'J':
                j = "long";
                break;
            case 'V':
                j = "void";
                break;
            case 'B':
                j = "byte";
                break;
            case 'Z':
                j = "boolean";
                break;
            case 'F':
                j = "float";
                break;
            case 'I':
                j = "int";
                break;
            case 'D':
                j = "double";
                break;
            case '[':
                // Each '[' adds one "[]" after the element type, so "[[I" becomes "int[][]".
                j = parseDataType(s.substring(1, s.length())) + "[]";
                break;
            default:
                j = s;
        }

        return j;
    }

    // This is given the signature string and returns a linked list of the parameter types
    // If there are no parameters, returns null, otherwise returns all the parameters (no return value)

    public static LinkedList<String> getParametersAsLL(String signature) { 
        String j = signature;
        LinkedList<String> ll = new LinkedList<String>();
        int u = j.lastIndexOf(')');
        String j1 = new String(j.substring(1, u));

        // No parameters gives null, not an empty list, so callers must check for null.
        if (j1.length() == 0)
            return null;
        else {
            while (j1.length() != 0 ) { // walk through the parameters
                String j2 = getFirstParam(j1);
                ll.add(parseDataType(j2));
                int a = j1.length();
                j1 = j1.substring(j2.length(), a);
            } // while more parameters
            return ll;
        }

    }

    public static String parseClassName(String s)
    {
        String j = new String(s);
        j = j.replace('/', '.');
        return j;
    }

    private static String parseClassNameRemoveFirst(String s)
    {
        String j = new String(s);
        j = j.substring(1);
        j = j.replace('/', '.');
        // The ';' becomes a space, which trim then removes.
        j = j.replace(';', ' ');
        j = j.trim();
        return j;
    }

} //StringParser
