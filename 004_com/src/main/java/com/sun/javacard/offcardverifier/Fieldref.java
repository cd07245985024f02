/*
 * Resolves field references. findDescr scans every class descriptor for a static field with the
 * given reference. findByToken matches a token and static-ness, either in an internal class
 * descriptor or, for an external class, among the non-inlined fields of its export file. Both
 * throw VerifierError instead of returning null.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfField;

class Fieldref {
    
    static ClassAndFieldDescriptor findDescr(int staticFieldRef) {
        ClassDescriptor cd = Cap.descriptorComp.firstClassDescriptor();
        // classCount bounds the loop while the same cd cursor is advanced in place by next, so the
        // counter and cursor move together.
        for (int k = Cap.descriptorComp.classCount(); k > 0; k--) {
            for (int i = 0; i < cd.fieldCount(); i++) {
                FieldDescriptor fd = cd.fieldDescr(i);
                if ((fd.flags() & 0x8) != 0
                    && fd.staticRef() == staticFieldRef) {
                    return new ClassAndFieldDescriptor(cd, fd);
                }
            }
            cd.next();
        }
        throw new VerifierError("Fieldref.1", staticFieldRef);
    }
    
    static FieldDescriptor checkInternalStatic(int staticFieldRef) {
        return findDescr(staticFieldRef).fieldDescr;
    }
    
    static FieldTypeAndFlags findByToken(int ref, int token, boolean isStatic) {
        if (!Classref.isExternal(ref)) {
            ClassDescriptor cd = Classref.checkInternal(ref);
            for (int i = 0; i < cd.fieldCount(); i++) {
                FieldDescriptor fd = cd.fieldDescr(i);
                if ( token == fd.token()
                   && isStatic == ((fd.flags() & 0x8) != 0))
                    return new FieldTypeAndFlags(fd.type(), fd.flags());
            }
        } else {
            for (EfField f : Classref.checkExternal(ref).fields) {
                if (!f.isInlined() &&
                    token == f.token
                    && isStatic == ((f.accessFlag & 0x8) != 0))
                    return new FieldTypeAndFlags(f);
            }
        }
        throw new VerifierError("Fieldref.2");
    }
    
   }
