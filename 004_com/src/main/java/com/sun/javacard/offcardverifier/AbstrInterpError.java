/*
 * Carries type-mismatch and context details out of the abstract interpreter as a VerifierError.
 * The first constructor records the expected and actual types; the other two wrap an earlier
 * error, keeping its types and stacking message keys so the whole chain survives rethrowing.
 */
package com.sun.javacard.offcardverifier;

import java.util.Vector;

/**
 * An exception used inside the abstract interpreter.
 **/
public class AbstrInterpError extends VerifierError {
    Type
                expectedType = null,
                gotType = null;
    MethodDescriptor mdesc = null;
    MethodInfo minfo = null;
    ClassDescriptor classDesc = null;
    /**
     * Message keys ordered outermost first: each wrapper adds its own key, then every key of the
     * wrapped error, so wrapping [A] with key B gives [B, A].
     */
    Vector<String> keys = new Vector<String>();
 
    public Type getExpectedType() {return expectedType;}
    public Type getGotType() {return gotType;}
    public MethodDescriptor getDesc() {return mdesc;}
    public MethodInfo getMethodInfo() {return minfo;}
    public ClassDescriptor getClassDesc () {return classDesc;}
    public Vector<String> getKeys() {return keys;}

    public AbstrInterpError(String key, Type expected, Type got) {
        super(key, expected, got);
        this.expectedType = expected;
        this.gotType      = got;
        keys.addElement (key);
    }

    /**
     * Keeps abe's method and class context; offset and info reach only the superclass.
     */
    public AbstrInterpError(String key, int offset, Object info, AbstrInterpError abe) {
        super(key, offset, info);
        this.keys.addElement (key);
        Vector ks = abe.getKeys();
        this.keys.addAll (ks);
        this.expectedType = abe.getExpectedType () ;
        this.gotType      = abe.getGotType ();
        this.classDesc = abe.getClassDesc();
        this.mdesc = abe.getDesc();
        this.minfo = abe.getMethodInfo();
    }

    /**
     * Unlike the wrapper above, takes method and class context from the arguments, not from abe.
     */
    public AbstrInterpError(String key, 
                            MethodDescriptor mdesc,
                            MethodInfo minfo,
                            Object        info,
                            AbstrInterpError abe,
                            ClassDescriptor cdesc) {
        super (key, mdesc, minfo, info);
        this.keys.addElement (key);
        Vector ks = abe.getKeys();
        this.keys.addAll (ks);
        this.expectedType = abe.getExpectedType () ;
        this.gotType      = abe.getGotType ();
        this.classDesc = cdesc;
        this.mdesc = mdesc;
        this.minfo = minfo;
    }

}
