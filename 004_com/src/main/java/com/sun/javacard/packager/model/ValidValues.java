/*
 * Static lookup tables and checks that validate descriptor attribute values: application and
 * library types, credential settings, booleans, NMTOKEN-style names, authentication methods and
 * AIDs. Most checks are case-sensitive membership tests against fixed string lists. isValidAID
 * walks an AID through prefix, slash, RID and PIX checks, records one error on the supplied
 * PackageItem at the first failure, and returns false. isValidHexadecimalNumber is the shared hex
 * test for both the RID and the PIX.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidValues {

    /* Valid values for "Application-Type" in JCAD */
    private static Vector<String> APPLICATION_TYPES = new Vector<String>() {{
        addElement("web");
        addElement("extended-applet");
        addElement("classic-applet");
        addElement("extension-lib");
        addElement("classic-lib");
    }};
    
    /* Application types that denote a library */
    private static Vector<String> LIBRARY_TYPES = new Vector<String>() {{
        addElement("extension-lib");
        addElement("classic-lib");
    }};
    
    /* Valid values for credential authentication durations */
    private static Vector<String> CREDENTIAL_AUTH_DURATIONS = new Vector<String>() {{
        addElement("access");
        addElement("card-session");
        addElement("client-lifetime");
    }};
    
    /* Valid values for credential authentication types */
    private static Vector<String> CREDENTIAL_AUTH_TYPES = new Vector<String>() {{
        addElement("client-only");
    }};
    
    /* Valid values for boolean attributes in JCRD */
    private static Vector<String> BOOLEAN_VALUES = new Vector<String>() {{
        addElement("true");
        addElement("false");
    }};

    /* Standard authentication methods; "JC-" prefixed methods are also accepted */
    private static Vector<String> AUTH_METHODS = new Vector<String>() {{
        addElement("FORM");
        addElement("DIGEST");
        addElement("BASIC");
    }};        

    /**
     * Both limits count hex characters: a PIX may have at most 22, and a RID must have exactly 10,
     * which isValidHexadecimalNumber checks as five two-digit pairs.
     */
    private final static int MAX_PIX_LENGTH = 22;
    private final static int FIXED_RID_LENGTH = 10;
    
    public static boolean isValidAppType(String appType) {
        if (appType == null) {
            return false;
        }
        return APPLICATION_TYPES.contains(appType);
    }

    public static boolean isValidLibType(String libType) {
        if (libType == null)
            return false;
        return LIBRARY_TYPES.contains(libType);
    }
    
    /**
     * Vector.contains returns false for null, so a null value is rejected here instead of
     * throwing.
     */
    public static boolean isValidCredentialAuthDuration(String validCredAuthDuration) {
        return CREDENTIAL_AUTH_DURATIONS.contains(validCredAuthDuration);
    }
    
    public static boolean isValidCredentialAuthType(String validCredAuthType) {
        return CREDENTIAL_AUTH_TYPES.contains(validCredAuthType);
    }
    
    public static boolean isValidBoolean(String value) {
        return BOOLEAN_VALUES.contains(value);
    }
    
    public static boolean isValidNNMToken(String val) {
        // Pattern.quote makes the dash literal inside the character class instead of forming a
        // range. Because of the trailing *, the empty string is accepted, and matches() requires
        // every character to be allowed: "admin.role_1" passes, but "a b" fails.
        final String allowedCharacters = "A-Za-z0-9:._" + Pattern.quote("-");
        Pattern eval = Pattern.compile("["+allowedCharacters+"]*");
        Matcher matcher = eval.matcher(val);
        matcher.reset();
        return matcher.matches();
    }

    public static boolean isValidAuthMethod(String val) {
        // Only exact FORM, DIGEST or BASIC pass here; any other value passes only with the "JC-"
        // prefix, for example "JC-PIN".
        if (AUTH_METHODS.contains(val)) {
            return true;
        }
        return val.startsWith("JC-");
    }    
    
    /**
     * Checks an AID of the form
     * //aid/<RID>/<PIX>
     * or //aid/<RID>/- (no PIX assigned)
     * @return true if the AID is valid; otherwise an error is added to errorContext
     */
    public static boolean isValidAID(String value, String attrName, PackageItem errorContext) {
        String prefix = "//aid/";
        if (!value.startsWith(prefix)) {
            errorContext.addError(ErrorKey.InvalidAID, value);
            return false;
        }
        
        // Example: "//aid/A000000001/0102" leaves "A000000001/0102". The only slash is at index
        // 10, so the RID is "A000000001" (10 characters) and the PIX is "0102" (4 characters,
        // even, at most 22). Both parse as hex, so the result is true.
        String nrm = value.substring(prefix.length());
        int slashPos2 = nrm.lastIndexOf("/");
        if (slashPos2 == -1) {
            errorContext.addError(ErrorKey.MissingPIX, value);
            return false;
        }
        // If the first and last slash differ, there is more than one separator, so "A0/B0/C0"
        // fails here with InvalidAID.
        int slashPos1 = nrm.indexOf("/");
        if (slashPos1 != slashPos2) {
            errorContext.addError(ErrorKey.InvalidAID, value);
            return false;
        }
        
        String rid = nrm.substring(0,slashPos2);
        String pix = nrm.substring(slashPos2+1);
        
        // Check for valid RID
        if (rid.length() != FIXED_RID_LENGTH) {
            errorContext.addError(ErrorKey.InvalidRID, rid, value);
            return false;
        }
        
        // Integer.parseInt accepts a leading sign, so a first pair such as "-1" would pass the hex
        // check; this test rejects a leading dash explicitly.
        if (rid.startsWith("-")) {
            errorContext.addError(ErrorKey.RIDStartsWithDash, value);
            return false;
        }
        
        // Validate the RID;
        if (!isValidHexadecimalNumber(rid)) {
            errorContext.addError(ErrorKey.RIDIsNotHexNumber, value);
            return false;
        }
        
        // The literal "-" means no PIX. It is tested before the empty, dash and length checks,
        // which would otherwise reject it.
        if (pix.equals("-")) {
            // No pix will be assigned;
            return true;
        }
        
        if (pix.length() == 0) {
            errorContext.addError(ErrorKey.EmptyPIX, value);
            return false;
        }
        
        // Check for valid PIX
        if (pix.startsWith("-")) {
            errorContext.addError(ErrorKey.PIXStartsWithDash, value);
            return false;
        }
        
        // An odd length cannot split into two-digit pairs.
        if (pix.length() % 2 != 0 || pix.length() > MAX_PIX_LENGTH) {
            errorContext.addError(ErrorKey.InvalidPIXLength, value);
            return false;
        }
        
        if (!isValidHexadecimalNumber(pix)) {
            errorContext.addError(ErrorKey.PIXIsNotHexNumber, value);
            return false;
        }
        
        return true;
    }
    
    public static boolean isValidHexadecimalNumber(String numberAsHex) {
        int i = 0;
        try {
            // Each step takes the two characters starting at i and parses them as base 16. The
            // first NumberFormatException prints its text to standard output and yields false. An
            // empty string skips the loop and returns true.
            while(i < numberAsHex.length()) {
                // Parse two hex digits at a time
                String hexadecimal = numberAsHex.substring(i,i+2);
                Integer.parseInt(hexadecimal,16);
                i+=2;
            }
        } catch (NumberFormatException nfe) {
            System.out.println(nfe.toString());
            return false;
        }
        return true;
    }
}
