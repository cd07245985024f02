/*
 * Checks each constant pool entry of the CAP file against the type descriptor component and
 * against the classes, fields and methods it names, then answers flag queries on method and field
 * entries. The component is a two-byte count followed by four-byte entries, and verify() walks
 * them in order, wrapping any error with the entry's index. Verification rewrites the tag of a
 * static method reference from 6 to 7 when its target lacks flag 0x8. flagsMethodReference and
 * methodIsExternalProtected read that rewritten tag, so they assume verify() has already run.
 */
package com.sun.javacard.offcardverifier;

public class ConstantPoolComponent extends Safeptr {

    ConstantPoolComponent(byte[] cpool) {
        super(cpool, "ConstantPool");
    }

    public int count() {
	return u2(0);
    }
    
    /**
     * Entry k starts at byte 2 + 4k, so entry 3 starts at byte 14; k is expected to be below
     * count().
     */
    public ConstantPoolEntry entry(int k) {
	return new ConstantPoolEntry(offset(2 + k * 4));
    }
    
    void verify() {
        if (Verifier.verbose >= 2)
            Messages.println("ConstantPoolComponent.100");
        // verifyCpoolEntry reads type slot k of the type descriptor for every entry, so the two
        // counts must agree before any entry is checked.
        if (count() != Cap.typeDescr.constantPoolCount() )
            throw new VerifierError("ConstantPoolComponent.1");
        
        for (int k = 0; k < count(); k++) {
            // Both error kinds are rethrown with index k and the inner message, and each keeps its
            // own exception class.
            try {
                verifyCpoolEntry( k, entry(k) );
            } catch (SafeptrError e) {
                throw new
                            SafeptrError("ConstantPoolComponent.2",
                                    k, e.getMessage(),  e);
            } catch (VerifierError e) {
                throw new
                            VerifierError("ConstantPoolComponent.2",
                                           k, e.getMessage());
            }
        }
        // This runs only after every entry has passed: the component must be exactly the header
        // plus four bytes per entry, so 10 entries need 42 bytes.
        if (size() != 2 + 4 * count() ) {
            throw new VerifierError("ConstantPoolComponent.16");
	}
    }

    private void verifyCpoolEntry(int k, ConstantPoolEntry entry) {
        switch (entry.tag()) {
        case 1: { // class reference
            // A class entry holds a class reference in bytes 1-2 and a padding byte that must be
            // zero. Its type descriptor slot must hold 0xFFFF.
            Classref.check(entry.classRef());
            if (entry.classPadding() != 0) {
                throw new VerifierError("ConstantPoolComponent.3");
	    }
            // We already know (see count() above) that the counts
	    // between ConstantPool and TypeDescr component are identical.
            //
            if (Cap.typeDescr.constantPoolType(k) != 0xFFFF) {
                throw new VerifierError("ConstantPoolComponent.15");
	    }
            break;
        }
        case 2: { // instance field reference
            // The instance field is found by class reference and token, and its type must equal
            // the type parsed from this entry's slot in the type descriptor.
            FieldTypeAndFlags fl =
                Fieldref.findByToken(entry.classRefVirtualRef(),
                    entry.tokenVirtualRef(), false);
            int cpoolType = Cap.typeDescr.constantPoolType( k );
            Type t = Type.parseCap(Cap.typeDescr.at(cpoolType));
            
            if (! (fl.fty.equals(t)) ) {
                throw new VerifierError("ConstantPoolComponent.4");
	    }
            break;
        }
        case 3: // virtual method reference
        case 4: // super method reference
        {
            // Tags 3 and 4 share the class reference and token layout and get the same type check.
            MethodTypeAndFlags re =
                Methodref.findByToken(entry.classRefVirtualRef(),
                    entry.tokenVirtualRef(), false);
            // findByToken returns null if class or index for re
            // is not defined.
            if (re==null) {
                throw new VerifierError("ConstantPoolComponent.5");
	    }
            int cpoolType = Cap.typeDescr.constantPoolType( k );
            TypeMethod t = TypeMethod.parseCap( Cap.typeDescr.at(cpoolType) );
            
            if (! (re.mty.equals( t )) ) {
                throw new VerifierError("ConstantPoolComponent.6");
	    }
            // A super method reference must name a class of this package, so an external class
            // reference is rejected.
            if (entry.tag() == 4
                    && Classref.isExternal(entry.classRefVirtualRef()))
		throw new VerifierError
			("ConstantPoolComponent.14");
            break;
        }
        case 5: { // static field reference
            Type ty;
            // The top bit of byte 1 picks the layout: when set, bytes 1-3 hold a class reference
            // and token; when clear, byte 1 is zero padding and bytes 2-3 hold an internal offset.
            if (entry.isExternalStaticRef() ) {
                FieldTypeAndFlags re =
                    Fieldref.findByToken( entry.classStaticRef(),
                                  entry.tokenStaticRef(), true );
                
                ty = re.fty;
            } else {
                if (entry.internalStaticPadding() != 0) {
                    throw new VerifierError("ConstantPoolComponent.7");
                }
                FieldDescriptor fd= Fieldref.checkInternalStatic(entry.internalStaticRef());              
                ty = Type.parseField(fd.type());
            }
            int cpoolType = Cap.typeDescr.constantPoolType( k );
            Type fieldType = Type.parseCap(Cap.typeDescr.at(cpoolType));

            if (! (ty.equals( fieldType )) ) {
                throw new VerifierError("ConstantPoolComponent.8");
	    }
            break;
        }
        
        case 6: { // static method reference
            TypeMethod ty;
            int         flags;
            
            if (entry.isExternalStaticRef()) {
                MethodTypeAndFlags tf =
                    Methodref.findByToken(entry.classStaticRef(),
                                  entry.tokenStaticRef(), true);
                // An external static method that cannot be found by token is reported as a
                // SafeptrError naming the entry.
                if (tf == null) {
                    throw new SafeptrError("ConstantPoolComponent.9",
						    entry);
		}
                ty    = tf.mty;
                flags = tf.flags;
            } else {
                if (entry.internalStaticPadding() != 0) {
                    throw new VerifierError("ConstantPoolComponent.10");
		}
                int md = entry.internalStaticRef();
                // For an internal target, the method descriptor's type index selects the signature
                // in the type descriptor component, and its flags decide the retagging below.
                MethodDescriptor md1= Methodref.findDescr(md).methodDescr;
                ty     = TypeMethod.parseCap(Cap.typeDescr.at(md1.type()));
                flags  = md1.flags();
            }
            int cpoolType = Cap.typeDescr.constantPoolType( k );
            TypeMethod methodType = TypeMethod.parseCap(Cap.typeDescr.at(cpoolType));

            if (! (ty.equals( methodType ))) {
                throw new VerifierError("ConstantPoolComponent.11");
            }
            // A non-static target is retagged as 7.
            if ( (flags & 0x8) == 0) {
                // flagsMethodReference accepts tag 7 for these entries, while a second verify()
                // pass would reject tag 7 in the default case.
                entry.write1(0, 7 );
	    }
            break;
        }
        
        default:
            throw new VerifierError("ConstantPoolComponent.12",
                                           entry.tag());
        }
    }
    
    /**
     * Returns the flags of the method that a tag 4 or tag 7 entry names; any other tag, including
     * 6, throws. For tag 7 the virtual accessors read the same bytes as the static ones.
     */
    static int flagsMethodReference(int k) {
        ConstantPoolEntry entry = Cap.constantPoolComp.entry(k);

        switch (entry.tag()) {
	case 4:
	    return Methodref.findByToken(entry.classRefVirtualRef(),
						     entry.tokenVirtualRef(),
						     false).flags;
	case 7:
	    if (entry.isExternalStaticRef()) {
		return Methodref.findByToken(entry.classRefVirtualRef(),
						     entry.tokenVirtualRef(),
						     true).flags;
	    } else {
		MethodDescriptor md= Methodref.findDescr(entry.internalStaticRef()).methodDescr;
		return  md.flags();
	    }
        default:
	    throw new VerifierError("ConstantPoolComponent.13");
	}
    }
    
    public static boolean methodIsInit(int k) {
	int flags = flagsMethodReference(k);
        // Only tags 4 and 7 reach this test, because every other tag throws in
        // flagsMethodReference.
        return (flags & 0x80) != 0;
    }
    
    /**
     * Return true if the method reference k designates a protected
     * method of an external class.
     */
    static boolean methodIsExternalProtected(int k) {
	boolean                is_extcall   = false;
        ConstantPoolEntry entry        = Cap.constantPoolComp.entry(k);

        // Bytes 1-2 are read as a class reference for every tag. For an internal static entry,
        // byte 1 is the zero padding, so the entry counts as internal and false is returned.
        if (!Classref.isExternal(entry.classRefVirtualRef())) {
	    return false;
	}
        // Tags 6 and 7 are static method entries and use the static token lookup; tags 3 and 4 use
        // the virtual one.
        is_extcall =
            entry.tag() == 6 ||
            entry.tag() == 7;

        MethodTypeAndFlags ee =
            Methodref.findByToken(entry.classRefVirtualRef(),
                      entry.tokenVirtualRef(), is_extcall);

        return (ee.flags & 0x4) != 0;
    }

    /**
     * Fields use only the instance-field lookup (static flag false), and bit 0x4 of the returned
     * flags gives the result.
     */
    static boolean fieldIsExternalProtected(int k) {
        ConstantPoolEntry entry = Cap.constantPoolComp.entry(k);

        if (! Classref.isExternal(entry.classRefVirtualRef())) {
	    return false;
	}
        FieldTypeAndFlags fl =
	    Fieldref.findByToken(entry.classRefVirtualRef(),
                entry.tokenVirtualRef(), false);

        return (fl.flags & 0x4) != 0;
    }

    
}
