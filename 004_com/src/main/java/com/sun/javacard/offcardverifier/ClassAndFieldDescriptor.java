package com.sun.javacard.offcardverifier;

/**
 * A field descriptor together with the descriptor of the class that declares it.
 */
class ClassAndFieldDescriptor {
    ClassDescriptor classDescr;
    FieldDescriptor fieldDescr;

    /**
     * Holds the pair as given, without checking that cd declares fd.
     */
    ClassAndFieldDescriptor(ClassDescriptor cd, FieldDescriptor fd) {
        classDescr = cd;
        fieldDescr = fd;
    }
}
