package com.sun.javacard.offcardverifier.classfile;

import com.sun.javacard.offcardverifier.VerifierException;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class represents a field stored in an export file.
 */

public final class FieldInfo extends ComponentBase {

    // Component token.
    // The index is used to refer to the field from other components.
    public short offset;

    // Access flags.
    public int   accessFlags;


    // Index into constant pool for name constant (CONSTANT_Utf8).
    // The name must be a valid Java field name.
    int nameIndex;

    // Index into constant pool for descriptor constant (CONSTANT_Utf8).
    // The descriptor must be a valid Java field descriptor.
    int descriptorIndex;


    // Attributes.
    public Attribute[] attributes;

    /**
     * owner is accepted but not stored for fields.
     */
    FieldInfo(ExportFile exportFile, String owner) {
        super(exportFile);
    }

    // Get name.

    public final String getName() {
        return ((ConstantUtf8)file.constantPool[nameIndex]).value;
    }

    // Get descriptor.

    public final String getDescriptor() {
        return ((ConstantUtf8)file.constantPool[descriptorIndex]).value;
    }

    // Return true if this is a constant field (static final primitive).

    public final boolean isConstant() {
        String d = getDescriptor();
        // A constant needs both static and final and a primitive descriptor among B, I, S, Z.
        if ((accessFlags & (0x08 | 0x10)) == (0x08 | 0x10)
            && (d.equals("B") || d.equals("I") || d.equals("S")
                || d.equals("Z")))
            return true;
        else
            return false;
    }

    // Return true if this is a static field.

    public final boolean isStatic() {
        if ((accessFlags & 0x08) != 0)
            return true;
        else
            return false;
    }

    // Check component.  (All constants are available.)

    final void verify(boolean isInterfaceClass,
        HashSet fieldSet,
        BitSet staticSlots,
        BitSet instanceSlots)
    {
        // Name and descriptor errors are thrown before the try, so they are not wrapped with the
        // field's name.
        if (!DescriptorUtil.isValidFieldName(getName()))
            throw new VerifierException("EfField.5", getName());
        if (!DescriptorUtil.isValidFieldDescriptor(getDescriptor()))
            throw new VerifierException("EfField.6", getDescriptor());
        try {
            // 1. check accessFlags:
            //    0x01 public, 0x04 private, 0x08 static, 0x10 final
            if ((accessFlags & ~(0x01 | 0x04 | 0x08 | 0x10)) != 0)
                throw new VerifierException("EfField.1", accessFlags);
            if ((accessFlags & (0x01 | 0x04)) == (0x01 | 0x04))
                throw new VerifierException("EfField.2");
            if ((accessFlags & (0x01 | 0x04)) == 0)
                throw new VerifierException("EfField.3");
            // interface fields must be static final
            if (isInterfaceClass && (accessFlags & (0x08 | 0x10)) != (0x08 | 0x10))
                throw new VerifierException("EfField.4");
            // 2. verify attributes
            if (isConstant())
            {
                // A constant field must carry exactly one attribute, and it must be ConstantValue.
                if (attributes.length != 1
                    || !(attributes[0] instanceof ConstantValueAttribute))
                    throw new VerifierException("EfField.8");
                // check range
                int i;
                for (i = 0; i < attributes.length; i += 1)
                {
                    if (attributes[i] instanceof ConstantValueAttribute)
                    {
                        break;
                    }
                }
                ConstantValueAttribute a =
                    (i < attributes.length)
                    ? (ConstantValueAttribute)attributes[i]
                    : null;

                // ConstantValueAttribute.parse already ensured this index refers to a
                // ConstantInteger, so the cast holds.
                int value = ((ConstantInteger)a.file.constantPool[a.constantIndex])
                    .value;
                int lowerBound, upperBound;
                String d = getDescriptor();
                if (d.equals("Z"))
                {
                    lowerBound = 0; upperBound = 1;
                }
                else if (d.equals("B"))
                {
                    lowerBound = Byte.MIN_VALUE;
                    upperBound = Byte.MAX_VALUE;
                }
                else if (d.equals("S"))
                {
                    lowerBound = Short.MIN_VALUE;
                    upperBound = Short.MAX_VALUE;
                }
                else if (d.equals("I"))
                {
                    lowerBound = Integer.MIN_VALUE;
                    upperBound = Integer.MAX_VALUE;
                }
                else
                {
                    throw new VerifierException("EfAttributeConstantValue.2");
                }
                if (value < lowerBound || value > upperBound)
                    throw new VerifierException("EfAttributeConstantValue.3",
                        value);
            }
            else if (attributes.length != 0)
                throw new VerifierException("EfField.7");
            // 3. verify duplicates
            if (!fieldSet.add(this))
                throw new VerifierException("EfField.9");
            // 4. check overlapping fields
            //    - constant fields must have token 0xff
            if (isConstant() && offset != 0xff)
                throw new VerifierException("EfField.10");
            if (!isConstant()) {
                BitSet slotSet = isStatic() ? staticSlots : instanceSlots;
                // 	    - check that the slot is free
                if (slotSet.get(offset))
                    throw new VerifierException("EfField.11", offset);
                // 	    - check reference and primitive order
                if (!isStatic()) {
                    // fieldSet holds only fields verified so far, so ordering is checked pairwise
                    // as fields come in.
                    Iterator i = fieldSet.iterator();
                    // Instance reference fields must come before primitive ones: no earlier
                    // primitive may hold an equal or higher token.
                    if (DescriptorUtil.isReferenceDescriptor(getDescriptor())) {
                        while (i.hasNext()) {
                            FieldInfo f = (FieldInfo)i.next();
                            if (!f.isStatic()
                                && !DescriptorUtil.isReferenceDescriptor(f.getDescriptor())
                                && f.offset != 0xff && f.offset >= offset)
                                throw new VerifierException("EfField.13");
                        }
                    } else if (offset != 0xff) {
                        while (i.hasNext()) {
                            FieldInfo f = (FieldInfo)i.next();
                            if (!f.isStatic() && DescriptorUtil.isReferenceDescriptor(f.getDescriptor())
                                && f.offset <= offset)
                                throw new VerifierException("EfField.13");
                        }
                    }
                }
                // Only the field's first slot is marked, even for an int that spans two.
                slotSet.set(offset);
            }

        } catch (VerifierException ex) {
            throw new VerifierException("EfField.12", this,
                ex.getMessage());
        }
    }

    // Overrides: Object.

    public final boolean equals(Object object) {
        if (!(object instanceof FieldInfo))
            return false;
        FieldInfo other = (FieldInfo)object;
        // Equality ignores tokens and flags, so the duplicate checks compare by signature only.
        return getName().equals(other.getName())
            && getDescriptor().equals(other.getDescriptor());
    }

    // Overrides: Object.  Consistent with equals.

    public final int hashCode() {
        // Uses the same two strings as equals, so equal fields share a hash.
        return 31 * getName().hashCode() + getDescriptor().hashCode();
    }

    // Overrides: Object.

    public final String toString() {
        return DescriptorUtil.formatField(getName(), getDescriptor());
    }

}
