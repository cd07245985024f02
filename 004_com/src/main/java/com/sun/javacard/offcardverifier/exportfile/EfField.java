/*
 * Reads one field entry of an export file from the input stream shared through its ExportFile,
 * resolving its name and descriptor from that file's constant pool, then checks it against
 * export-file rules and, for revision checks, against a matching field from another export file.
 * read() must run before any other method, because name(), sig() and every check look up the
 * indexes it stores. The caller runs verify() once per field, passing a duplicate set and token
 * bitsets that it owns, so repeated names and reused tokens are caught across all fields of a
 * class. Equality and hashing use only name and descriptor, which is what lets that HashSet detect
 * duplicates.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class EfField extends EfElement {

    /**
     * Read as one unsigned byte, so it ranges 0..255; verify treats 255 as the token reserved for
     * inlined constants.
     */
    public short token;
    public int accessFlag;
    /**
     * Constant-pool index of the name, passed to checkUtf8Index by read; name() resolves it on
     * every call.
     */
    int nameIndex;
    int descriptorIndex;
    public EfAttribute[] attributes;
    /**
     * Used only in error messages.
     */
    private String parentClassName;
    
    /**
     * verify rejects the field if any bit outside these four is set.
     */
    private static final int validFlags = Consts.ACC_PUBLIC | Consts.ACC_PROTECTED |
        Consts.ACC_FINAL | Consts.ACC_STATIC;
    private static final int staticFinalFlags = Consts.ACC_FINAL | Consts.ACC_STATIC;
    private static final int publicProtectedFlags = Consts.ACC_PUBLIC | Consts.ACC_PROTECTED;

    EfField(ExportFile ef, String className) {
        super(ef);
        parentClassName = className;
    }

    /**
     * Reads in stream order: token, flags, name index, descriptor index, then the attributes, each
     * being a name index and a four-byte length followed by a body that the chosen attribute
     * reader consumes.
     */
    void read() throws IOException {
        token = (short) ef.in.readUnsignedByte();
        accessFlag = ef.in.readUnsignedShort();
        nameIndex = ef.in.readUnsignedShort();
        ef.checkUtf8Index(nameIndex);
        descriptorIndex = ef.in.readUnsignedShort();
        ef.checkUtf8Index(descriptorIndex);
        int attributesCount = ef.in.readUnsignedShort();
        attributes = new EfAttribute[attributesCount];
        for (int i = 0; i < attributesCount; i++) {
            int attIndex = ef.in.readUnsignedShort();
            int length = ef.in.readInt();
            ef.checkUtf8Index(attIndex);
            String name = ((EfConstant_Utf8) ef.constantPool[attIndex]).contents;

            EfAttribute at;
            // Only ConstantValue gets a dedicated reader; any other name, or a null name, falls
            // back to EfAttributeGeneric.
            if (name != null && name.equals("ConstantValue")) {
                at = new EfAttributeConstantValue(ef);
            } else {
                // unknown attribute
                at = new EfAttributeGeneric(ef);
            }
            // Both are filled in before at.read() runs.
            at.attributeNameIndex = attIndex;
            at.attributeLength = length;
            at.read();
            attributes[i] = at;
        }
    }

    public String name() {
        return ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
    }

    public String sig() {
        return ((EfConstant_Utf8) ef.constantPool[descriptorIndex]).contents;
    }

    /**
     * Returns the first ConstantValue attribute, or null when attributes is null, empty or holds
     * none.
     */
    EfAttributeConstantValue constantvalue() {
        if (attributes != null && attributes.length > 0) {
            for (EfAttribute element : attributes) {
                if (element instanceof EfAttributeConstantValue) {
                    return (EfAttributeConstantValue) element;
                }
            }
        }
        return null;
    }

    /**
     * True only when both static and final are set and the descriptor is byte, int, short or
     * boolean; for example a static final "I" is inlined, while a non-final "I" or a static final
     * "[B" is not.
     */
    public boolean isInlined() {
        String s = sig();
        return ((accessFlag & staticFinalFlags) == staticFinalFlags) &&
            (s.equals("B") || s.equals("I") || s.equals("S")
            || s.equals("Z"));
    }

    public boolean isStatic() {
        return (accessFlag & Consts.ACC_STATIC) != 0;
    }

    /**
     * An int descriptor counts two words and every other descriptor one, so "I" gives 2 and "S"
     * gives 1.
     */
    public int wordSize() {
        if (sig().equals("I")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Name and descriptor errors are thrown outside the try and so propagate unwrapped; every
     * later error is rethrown as EfField.12 carrying this field and the inner message.
     */
    void verify(boolean inInterface, HashSet<EfField> fieldNames, BitSet staticFieldTokens, BitSet instanceFieldTokens) {

        if (!EfNames.validFieldName(name())) {
            throw new VerifierError("EfField.5", name());
        }
        if (!EfNames.validFieldDescriptor(sig())) {
            throw new VerifierError("EfField.6", sig());
        }
        try {
            // The flags may use only public, protected, final and static, must have exactly one of
            // public or protected, and must include static and final when the field is in an
            // interface.
            if ((accessFlag & ~validFlags) != 0) {
                throw new VerifierError("EfField.1", accessFlag);
            }
            if ((accessFlag & publicProtectedFlags) == publicProtectedFlags) {
                throw new VerifierError("EfField.2");
            }
            if ((accessFlag & publicProtectedFlags) == 0) {
                throw new VerifierError("EfField.3");
            }
            if (inInterface && ((accessFlag & staticFinalFlags) != staticFinalFlags)) {
                throw new VerifierError("EfField.4");
            }

            // A non-inlined field may carry no attributes, while an inlined one needs exactly one
            // ConstantValue, whose value is then checked against the descriptor.
            if (!isInlined()) {
                if (attributes != null && attributes.length != 0) {
                    throw new VerifierError("EfField.7");
                }
            } else {
                if (attributes.length != 1 || !(attributes[0] instanceof EfAttributeConstantValue)) {
                    throw new VerifierError("EfField.8");
                }
                EfAttributeConstantValue cv = constantvalue();
                cv.verify(sig());
            }
            // Duplicates are matched on name and descriptor; the field joins the set before the
            // token checks, so the ordering loops below also see it, though they filter it out by
            // its own kind.
            if (!fieldNames.add(this)) {
                throw new VerifierError("EfField.9");
            }
            // Inlined fields must use token 255 and all others must not; a non-inlined token must
            // also be unused in the static or the instance bitset, chosen by isStatic.
            if (isInlined()) {
                if (token != 255) {
                    throw new VerifierError("EfField.10");
                }
            } else {
                if (token == 255) {
                    throw new VerifierError("EfField.14", name(), parentClassName);
                }

                BitSet fieldTokens = isStatic() ? staticFieldTokens : instanceFieldTokens;
                if (fieldTokens.get(token)) {
                    throw new VerifierError("EfField.11", token);
                } else {
                    // Among instance fields every reference-typed field needs a lower token than
                    // every primitive one, checked whichever kind arrives first; for example
                    // references 0 and 1 with primitive 2 pass, but primitive 0 followed by
                    // reference 1 fails.
                    if (!isStatic()) {
                        Iterator<EfField> iterator = fieldNames.iterator();

                        if(EfNames.isFieldReferenceType(sig())) { //check if current field is a field reference
                            while(iterator.hasNext()) { // check existing fields in the set
                                EfField tempF = iterator.next();

                                if(!tempF.isStatic() && !EfNames.isFieldReferenceType(tempF.sig()) && tempF.token != 255) {
                                    if(tempF.token >= this.token) { //a primitive field whose token is not smaller than current field token
                                        throw new VerifierError("EfField.13");
                                    }
                                }
                            }
                        } else if(this.token != 255) { //check if current field is a primitive field
                            while(iterator.hasNext()) { // check existing fields in the set
                                EfField tempF = iterator.next();

                                if(!tempF.isStatic() && EfNames.isFieldReferenceType(tempF.sig())) {
                                    if(tempF.token <= this.token) { //a field reference whose token is not larger than current field token
                                        throw new VerifierError("EfField.13");
                                    }
                                }
                            }
                        }
                    }
                    // Marked only after all checks pass, so a rejected field leaves the bitset
                    // unchanged.
                    fieldTokens.set(token);
                }
            }
        } catch (VerifierError e) {
            throw new VerifierError("EfField.12", this, e.getMessage());
        }
    }

    /**
     * Token and flags are ignored, matching the duplicate rule in verify.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EfField)) {
            return false;
        }
        EfField that = (EfField) obj;
        return this.name().equals(that.name()) && this.sig().equals(that.sig());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.name());
        hash = 97 * hash + Objects.hashCode(this.sig());
        return hash;
    }

    @Override
    public String toString() {
        // Also used in EfField.12 messages, since verify passes the field itself.
        return EfNames.prettyField(name(), sig());
    }
    
    /**
     * After compareCommon, newField may not drop public, gain protected or gain final relative to
     * this field.
     */
    public void compareTo(EfField newField) {
         compareCommon(newField);
        if ((accessFlag & Consts.ACC_PUBLIC) > (newField.accessFlag  & Consts.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.29", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_PROTECTED) < (newField.accessFlag  & Consts.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.29", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_FINAL) < (newField.accessFlag  & Consts.ACC_FINAL)) {
            throw new VerifierError("RevisionError.33", name(), parentClassName);
        }
    }
    
    /**
     * Stricter than compareTo: the public, protected and final bits must each match exactly.
     */
    public void checkEquality(EfField newField) {
        compareCommon(newField);
        if ((accessFlag & Consts.ACC_PUBLIC) != (newField.accessFlag  & Consts.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.30", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_PROTECTED) != (newField.accessFlag  & Consts.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.30", name(), parentClassName);
        }        
        if ((accessFlag & Consts.ACC_FINAL) != (newField.accessFlag  & Consts.ACC_FINAL)) {
            throw new VerifierError("RevisionError.30", name(), parentClassName);
        }        
    }
    
    /**
     * Token, descriptor and static bit must match; a ConstantValue must be present on both sides
     * or neither, and when present on both the values must match.
     */
    public void compareCommon(EfField newField) {
         if(token != newField.token) {
            throw new VerifierError("RevisionError.31", name(), parentClassName);
        }
       
         if(!sig().equals(newField.sig())) {
            throw new VerifierError("RevisionError.32", name(), parentClassName); 
         }
         
         if((accessFlag & Consts.ACC_STATIC) != ((newField.accessFlag) & Consts.ACC_STATIC)) {
               throw new VerifierError("RevisionError.39", name(), parentClassName); 
         }

         EfAttributeConstantValue efa1 = constantvalue();
         EfAttributeConstantValue efa2 = newField.constantvalue();
         
         if(efa1 == null && efa2 != null) {
            throw new VerifierError("RevisionError.33", name(), parentClassName);
         }
         
         if(efa1 != null && efa2 == null) {
            throw new VerifierError("RevisionError.34", name(), parentClassName);
         }
         
         if(efa1 != null && efa1.value() != efa2.value()) {
            throw new VerifierError("RevisionError.35", newField.name(), parentClassName);
        }
    }
}
