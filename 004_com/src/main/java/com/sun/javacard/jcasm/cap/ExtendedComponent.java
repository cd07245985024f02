package com.sun.javacard.jcasm.cap;

import com.sun.javacard.debugcomponent.ExtendedDebugComponent;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.util.Arrays;

/**
 * Base for extended CAP components: the header is a tag byte plus a size field of 2 or 4 bytes,
 * chosen by the component's runtime type.
 */
public abstract class ExtendedComponent {
    /** Extended component has 5 bytes header (tag + size(4 bytes)) */
    protected static final int EXTENDED_LENGTH_COMPONENT_SIZE = 5;

    public static final int COMPONENT_STATICRESOURCE = 13;

    protected int tag;

    protected JCPackage[] parentPackages;

    /**
     * Sets the tag directly and ignores the second argument. parentPackages stays null with this
     * constructor.
     */
    protected ExtendedComponent(int tag, String notUsed){
        this.tag = tag;
    }

    protected ExtendedComponent(JCPackage[] ps){
        this.parentPackages = ps;
        // The tag comes from the runtime type, which is already known inside the super
        // constructor. A subclass missing from this chain keeps tag 0 unless it assigns one
        // itself.
        if(this instanceof ExtendedHeaderComponent) tag = 1;
        else if (this instanceof ExtendedDirectoryComponent) tag = 2;
        else if (this instanceof ExtendedAppletComponent) tag = 3;
        else if (this instanceof ExtendedClassComponent) tag = 6;
        else if (this instanceof ExtendedMethodComponent) tag = 7;
        else if (this instanceof ExtendedReferenceLocationComponent) tag = 9;
        else if (this instanceof ExtendedExportComponent) tag = 10;
        else if (this instanceof ExtendedDescriptorComponent) tag = 11;
        else if (this instanceof ExtendedDebugComponent) tag = 12;
        else if(this instanceof StaticResourceComponent) tag = COMPONENT_STATICRESOURCE;
    }

    /**
     * Calculates the total size in bytes of the CAP Component
     * @return total size in bytes of the component.
     */
    public int size(){
        /* There are two types of EXTENDED components based on the length field's
         * size in their headers. Components 7, 9, 11, 12, and 13 have 4-byte size field.
         * Remaining components have 2-byte size fields (like normal CAP Component)
         */
        if(this instanceof ExtendedMethodComponent || this instanceof ExtendedReferenceLocationComponent
                || this instanceof ExtendedDescriptorComponent
                || this instanceof com.sun.javacard.debugcomponent.ExtendedDebugComponent
                || this instanceof StaticResourceComponent )
        {
            // 5 is the tag byte plus a 4-byte size. This type list must match the one in
            // toByteArray, or size() will disagree with the serialized length.
            return dataSize() + EXTENDED_LENGTH_COMPONENT_SIZE;
        }
        else {
            //component data size + tag(1 byte) + size(2 bytes)
            return dataSize() + 3;
        }
    }


    /**
     * Calculates component length, tag and size are excluded.
     * @return length of the component data
     */
    protected abstract int dataSize();

    /**
     * Creates a byte array inline with the CAP File Format.
     * This is overriden by subclasses to write their payload after the
     * tag and size header written by this method.
     * @return byte array representation of the component
     */
    protected byte [] toByteArray(){
        int size = dataSize();
        byte [] array = null;
        //Extended components 7, 9, 11, 12, 13 has 4-byte size field
        if(this instanceof ExtendedMethodComponent || this instanceof ExtendedReferenceLocationComponent
                || this instanceof ExtendedDescriptorComponent
                || this instanceof com.sun.javacard.debugcomponent.ExtendedDebugComponent
                || this instanceof StaticResourceComponent ){
            array = new byte[EXTENDED_LENGTH_COMPONENT_SIZE];
            array[0] = (byte)tag;
            // The size is written big-endian, so 300 becomes 00 00 01 2C.
            array[1] = (byte)(size >> 24);
            array[2] = (byte)(size >> 16);
            array[3] = (byte)(size >> 8);
            array[4] = (byte)(size);
        } else {
            array = new byte[3];
            array[0] =(byte) tag;
            array[1] = (byte)(size >> 8);
            array[2] =(byte) size;
        }

        return array;
    }

    /*
     * Two components are equal if their serialized forms are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ExtendedComponent))return false;

        // Equality serializes both components in full, so each call rebuilds the byte arrays.
        byte [] myData = this.toByteArray();
        byte [] otherData = ((ExtendedComponent)obj).toByteArray();
        if(myData.length != otherData.length) return false;
        for (int i = 0; i < myData.length; i++)
            if(myData[i] != otherData[i]) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same serialized bytes as equals, so equal components hash equally.
        int hash = 3;
        hash = 47 * hash + Arrays.hashCode(this.toByteArray());
        return hash;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Tag: " + tag + Msg.eol);
        sb.append("Size: " + dataSize() + Msg.eol);
        return sb.toString();
    }

}
