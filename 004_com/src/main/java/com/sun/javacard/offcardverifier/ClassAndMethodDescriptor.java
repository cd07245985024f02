package com.sun.javacard.offcardverifier;

/**
 * A method descriptor together with the descriptor of the class that declares it.
 */
public class ClassAndMethodDescriptor {
    public ClassDescriptor classDescr;
    public MethodDescriptor methodDescr;

    /**
     * Keeps both references as given; the fields are public and may be replaced later.
     */
    public ClassAndMethodDescriptor(ClassDescriptor cd, MethodDescriptor md) {
        classDescr = cd;
        methodDescr = md;
    }
}
