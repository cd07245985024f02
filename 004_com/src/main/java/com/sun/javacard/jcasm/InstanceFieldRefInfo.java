/*
 * Builds the four-byte constant-pool entry for an instance field reference, named symbolically
 * inside the package or by package, class and field tokens outside it. toByteArray keeps the tag
 * byte written by the base class and fills bytes 1 to 3; package-internal entries first need
 * resolve(Member) given a Field.
 */
package com.sun.javacard.jcasm;

/**
 * Class representing a constant pool entry
 * which refers to an instance field.
 */

public class InstanceFieldRefInfo extends Info {

    protected int instanceFieldToken;

    // Named instance field reference: name && package identifier
    public InstanceFieldRefInfo(PackageIdentifier packageId,
            String name, String descriptor) {
        super(Info.INSTANCE_FIELD_REF,
                packageId, name, descriptor);
    }

    // Tokenized instance field reference: package identifier + class & field tokens.
    public InstanceFieldRefInfo(PackageIdentifier packageId, int classToken,
            int instanceFieldToken, String descriptor) {
        super(Info.INSTANCE_FIELD_REF,
                packageId, classToken, descriptor);
        this.instanceFieldToken = instanceFieldToken;
    }

    public int getInstanceFieldToken() {
        return instanceFieldToken;
    }

    @Override
    public byte[] toByteArray(JCPackage p) {
        byte[] array = super.toByteArray(p);
        if (isPackageInternal()) {
            // Package-internal entries read their tokens from the resolved member, so it must be a
            // Field that has already been resolved.
            Field field = (Field) resolvedTo;
            int addr = field.getParentClass().getRelocAddr();
            // The class relocation address is stored high byte first, so 0x0123 becomes 0x01,
            // 0x23.
            array[1] = (byte) ((addr >> 8) & 0xFF);
            array[2] = (byte) (addr & 0xFF);
            array[3] = (byte) field.getFieldIdentifier().getFieldToken();
        } else {
            array[1] = (byte) (p.getPackageToken(packageIdentifier));
            // The high bit marks an external reference, so package token 2 is written as 0x82.
            array[1] |= 0x80;
            array[2] = (byte) classToken;
            array[3] = (byte) instanceFieldToken;
        }
        return array;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("." + Integer.toHexString(instanceFieldToken));
        return sb.toString();
    }
}
