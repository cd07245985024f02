package com.sun.javacard.offcardverifier;

import java.util.Iterator;
import java.util.TreeSet;

/**
 *  Representation of the CAP file's STATIC FIELD component.
 */

public class StaticFieldComponent
    extends Safeptr
{
    /**
     * Wraps the raw component bytes; every accessor reads fixed offsets from the start of this
     * buffer.
     */
    StaticFieldComponent(byte[] bytes) {
        super(bytes, "StaticField");
    }

    public int imageSize() {
        return u2(0);
    }

    public int referenceCount() {
        return u2(2);
    }

    public int arrayInitCount() {
        return u2(4);
    }


    /**
     * Array initializers start right after the three u2 header fields, at byte 6.
     */
    InitializedArray arrayInit() {
        return new InitializedArray(offset(6));
    }

    /**
     * Determines the number of default values in the static field
     * image.
     */
    public int defaultValueCount() {
        // endInitArray is set only by verify(), so the count accessors fail until verify() has
        // walked past every array initializer.
        if (endInitArray == null)
            throw new VerifierError("Verifier Internal error.");

        return endInitArray.u2(0);
    }

    /**
     * Determines the number of non-default values in the static field
     * image.
     */
    public int nonDefaultValueCount() {
        if (endInitArray == null)
            throw new VerifierError("Verifier Internal error.");

        return endInitArray.u2(2);
    }

    /**
     * Determines the start of the non-default values
     * in the extracted the static field image.
     */
    public Safeptr nonDefaultValuesStaticfield() {
        if (endInitArray == null)
            throw new VerifierError("Verifier Internal error.");

        // The non-default values follow the two u2 counts that sit after the last array
        // initializer.
        return endInitArray.offset(4);
    }

    /**
     * Carries out the verification of the STATIC FIELD component.
     */

    void verify() {
        if (Verifier.verbose >= 2)
            Messages.println("StaticFieldComponent.100");


        //  Skip over all array initializers to locate the default and
        //  non-default value counts that follow them.

        allStaticFields = new TreeSet<>();

        InitializedArray ai = arrayInit();
        // Initializers have variable length, so the only way to reach the counts that follow them
        // is to step through each one.
        for (int i = arrayInitCount(); i > 0; i--)
            ai.next();
        endInitArray = ai;


        //  Check that the array_init_count is at most ref_count.

        if (arrayInitCount() > referenceCount())
            throw new VerifierError("StaticFieldComponent.1");


        //  Check that the image_size match the sum of the default_value_count, the
        //  non_default_value_count and twice the reference_count.

        if (imageSize() != referenceCount() * 2 + defaultValueCount()
            + nonDefaultValueCount())
            throw new VerifierError("StaticFieldComponent.2");

        //  Iterate over all static fields of non-interface classes and for each:
        //   - If ref < ref_count*2, check that it is 2-byte aligned, and if
        //     an array initializer exists, check the array's type.
        //   - If ref >= ref_count*2, check that it has a primitive type
        //   - Add the offset and length to the list of static fields

        ClassDescriptor cdesc = Cap.descriptorComp.firstClassDescriptor();
        // cdesc is advanced in place, so it must start at the first descriptor and be stepped
        // exactly classCount() times.
        for (int i = Cap.descriptorComp.classCount();
             i > 0; i--, cdesc.next())
            if ((cdesc.flags() & 0x40) == 0)
                for (int j = 0; j < cdesc.fieldCount(); j++) {
                    FieldDescriptor fdesc = cdesc.fieldDescr(j);
                    verifyField(fdesc);
                }

        //  Check that the list does not overlap.

        verifyOverlap();


        // Clearing the set stops later verifyField calls from other callers from collecting
        // offsets.
        allStaticFields = null;

        // Example: counts ending at offset 40 plus 4 bytes of counts plus 3 non-default bytes
        // means the component must be exactly 47 bytes long.
        if (size() != endInitArray.ofs + 4 + nonDefaultValueCount())
            throw new VerifierError("StaticFieldComponent.17");
    }

    /**
     * Carries out the verification of a particular static field.
     */

    private void verifyField(FieldDescriptor f) {
        // Only fields with flag 8 set are treated as static; other fields take no space in this
        // image.
        if ((f.flags() & 8) == 0)
            return;

        int sz;
        int ofs = f.staticRef();
        Type ty = Type.parseField(f.type());

        // References occupy the first referenceCount()*2 bytes of the image, two bytes each, so
        // their offsets must be even.
        if (ofs < referenceCount() * 2) {
            sz = 2;
            if ((ofs & 1) != 0)
                throw new VerifierError("StaticFieldComponent.3");

            if (ofs < arrayInitCount() * 2) {
                int szElt;
                Type initTy;

                InitializedArray init = arrayInit();
                // Array initializers are in the same order as the reference slots, one per 2-byte
                // slot, so offset 6 selects the fourth initializer.
                for (int i = 0; i < ofs; i += 2, init.next());

                switch (init.type()) {
                case 2: initTy = Type.BooleanArray; szElt = 1; break;
                case 3: initTy = Type.ByteArray; szElt = 1; break;
                case 4: initTy = Type.ShortArray; szElt = 2; break;
                case 5: initTy = Type.IntArray; szElt = 4; Cap.headerComp.useInts(); break;
                default:
                    throw new VerifierError("StaticFieldComponent.4", init.type());
                }

                // A mismatched array type is still accepted when the field is declared as a
                // reference to the Object class.
                if (!ty.equals(initTy)) {
                    if ((f.type() & 0x8000) != 0 || !(ty instanceof TypeClass))
                        throw new VerifierError("StaticFieldComponent.5", ty, initTy);

                    TypeClass tc = (TypeClass) ty;
                    if (tc.classref != Classref.object)
                        throw new VerifierError("StaticFieldComponent.5", ty, initTy);
                }

                // count() is a byte count; for example 12 bytes of int data gives 3 elements,
                // while 10 bytes fails because 10 is not a multiple of 4.
                if (init.count() % szElt != 0)
                    throw new VerifierError("StaticFieldComponent.13", init.count(), szElt);

                // The element count must fit in a positive short, so 32767 is the upper limit.
                if (init.count() / szElt > 32767)
                    throw new VerifierError("StaticFieldComponent.16", init.count() / szElt);

                if (init.type() == 2)
                    /* Only boolean type */
                    for (int i = 0; i < init.count(); i++) {
                        int data = init.values().u1(i);
                        if (data != 0 && data != 1)
                            throw new VerifierError("StaticFieldComponent.14", data);
                    }
            } else if (!(ty instanceof TypeClass) && !(ty instanceof TypeArray))
                throw new VerifierError("StaticFieldComponent.6", ty, ofs);
        } else {
            // Past the reference area only primitive fields may appear; their size follows from
            // the kind: 1 for boolean and byte, 2 for short, 4 for int.
            if (!(ty instanceof TypeBase))
                throw new VerifierError("StaticFieldComponent.7", ty, ofs);
            switch (((TypeBase) ty).kind) {
            case 2: case 3: sz = 1; break;
            case 4: sz = 2; break;
            case 5: sz = 4; break;
            default:
                throw new VerifierError("StaticFieldComponent.8", ty, ofs);
            }

            // Non-default values fill the tail of the image; a boolean stored there must hold 0 or
            // 1.
            if (((TypeBase) ty).kind == 2 && (ofs >= imageSize() - nonDefaultValueCount())) {
                int ofsNonDefaultValue = ofs - (imageSize() - nonDefaultValueCount());
                int data = nonDefaultValuesStaticfield().u1(ofsNonDefaultValue);
                if (data != 0 && data != 1)
                    throw new VerifierError("StaticFieldComponent.15", data);
            }
        }

        // Recorded ranges are later checked by verifyOverlap() to tile the image exactly.
        if (allStaticFields != null)
            allStaticFields.add(new OffsetAndLength(ofs, sz));
    }

    /**
     * Checks whether the initialized table has a value for the given static field
     * @param f   the static field descriptor to be tested
     * @return true if the field is initialized, false if not
     */
    public boolean isPrimitiveFieldInitialized(FieldDescriptor f) {
        int offset = f.staticRef();
        // Primitive fields placed before the non-default tail keep the default value, so only the
        // tail counts as initialized.
        if (offset < (imageSize() - nonDefaultValueCount()))
            return false;
        else
            return true;
    }

    /**
     * Gets the value of the given static field from the initialized table
     * @param f   the static field descriptor
     * @return the value for the given field in the initialized table,
     * 0 if the field is not of a primitive kind with a stored value
     */
    public int getPrimitiveFieldValue(FieldDescriptor f) {
        int offset = f.staticRef();
        Type ty = Type.parseField(f.type());
        // Relative offset into the non-default tail; for example image size 20 with 6 non-default
        // bytes maps offset 16 to index 2.
        int ofsNonDefaultValue = offset - (imageSize() - nonDefaultValueCount());
        // The cast assumes a primitive field; a non-primitive type throws ClassCastException here.
        switch (((TypeBase) ty).kind) {
            case 2: case 3: return nonDefaultValuesStaticfield().s1(ofsNonDefaultValue);
            case 4: return nonDefaultValuesStaticfield().s2(ofsNonDefaultValue);
            case 5: return nonDefaultValuesStaticfield().s4(ofsNonDefaultValue);
            default: return 0;
        }
    }

    /**
     * Checks whether the initialized array table has a value for the given array field in the static field
     * @param f  the array field descriptor
     * @return true if the array field is in array init, false if not
     */
     public boolean isArrayInitialized(FieldDescriptor f) {
         int offset = f.staticRef();
         if ( offset < arrayInitCount()*2 )
             return true;
         else
             return false;
     }

    /**
     * Checks whether the initialized table has a value for the given static field
     * @param f   the static field descriptor
     * @return true if the field is initialized, false if not
     */
     public boolean isStaticFieldInitialized(FieldDescriptor f) {
         int offset = f.staticRef();
         // The high bit of the type marks a primitive field, so primitives are checked against the
         // non-default tail and references against the array initializers.
         if ((f.type() & 0x8000) == 0x8000) {// primitive type
             if (offset < (imageSize() - nonDefaultValueCount()))
                 return false;
             else
                 return true;
         } else {
             if (offset < arrayInitCount()*2) // array type
                 return true;
             else
                 return false;
         }
     }

    /**
     * Gets the array-init Info with the given offset.
     * Used only in case of an array static field.
     * @param ofs reference to the array field
     * @return the array-init info, or null if not initialized
     */
     public InitializedArray getArrayInitValues(int ofs) {
         if (ofs < arrayInitCount()*2) {
             InitializedArray init = arrayInit();
             // Walks one initializer per 2-byte reference slot, just as verifyField does.
             for (int i = 0; i < ofs; i += 2, init.next());
             return init;
         }
         else
             return null;
     }

    /**
     * Checks that there is no overlap or gap between any static fields
     * and that together they cover exactly the static field image.
     */
    private void verifyOverlap() {
        int ofs = 0;

        if (allStaticFields != null) {
            for (Iterator<OffsetAndLength> i = allStaticFields.iterator(); i.hasNext(); ) {
                OffsetAndLength ol = i.next();
                // Entries come sorted by offset, so a start below the running end is an overlap
                // and a start above it is a gap.
                if (ol.offset < ofs)
                    throw new VerifierError("StaticFieldComponent.9", ofs);
                if (ol.offset > ofs)
                    throw new VerifierError("StaticFieldComponent.10", ofs);
                ofs += ol.length;
            }

            // The ranges must end exactly at imageSize(): beyond it means they overflow the image,
            // short of it means the image is not fully covered.
            if (ofs > imageSize())
                throw new VerifierError("StaticFieldComponent.11");

            if (ofs < imageSize())
                throw new VerifierError("StaticFieldComponent.12");
        }
    }


    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    public int hashCode() {
        return super.hashCode();
    }

    private Safeptr endInitArray;
    private TreeSet<OffsetAndLength> allStaticFields;
}
