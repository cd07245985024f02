package com.sun.javacard.packager.util;

/**
 * Checks on the names and AIDs found in the descriptors.
 */
public class StringUtils {

    /**
     * True for a dotted Java class name such as "com.acme.Hello", each part a Java identifier.
     */
    public static boolean isValidClassName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "a.", ".a" and "a..b" each yield an empty
        // part and are rejected.
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The RID of an AID written as //aid/RID/PIX, e.g. "A000000062" for //aid/A000000062/0101.
     */
    public static String getRIDFromAID(String aid) {
        // The aid must start with "//aid/": only that many characters are skipped, the prefix
        // itself is not checked.
        String rest = aid.substring("//aid/".length());
        int slash = rest.indexOf('/');
        // With no second slash the whole rest is the RID.
        return slash == -1 ? rest : rest.substring(0, slash);
    }
}
