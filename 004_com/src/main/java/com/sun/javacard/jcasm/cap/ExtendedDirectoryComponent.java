/*
 * Writes the directory of an extended CAP file: the data size of every component listed by its
 * tag, followed by static-field image and array-init figures and then one-byte counts of imported
 * packages, applets, method blocks and custom components. The constructor stores each component in
 * an array slot equal to its tag. Sizes are read from the components only when toByteArray() or
 * toString() runs, so the other components must hold their final contents before the directory is
 * serialized. dataSize() is a fixed 46 bytes that must stay in step with what toByteArray()
 * writes.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.debugcomponent.ExtendedDebugComponent;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Comprises the extended Directory Component
 */
public final class ExtendedDirectoryComponent extends ExtendedComponent{

    /** The number of components including the directory component, 13 in total */
    private int basicCount;
    /**
     * Nothing in this class assigns it, so the custom component count is always written as 0.
     */
    private int customCount = 0;

    /**
     * Typed as Object because slots hold both ExtendedComponent and plain Component instances;
     * every access casts according to the slot.
     */
    private Object [] component;

    /**
     * Creates a new instance of Directory component.
     */

    ExtendedDirectoryComponent(JCPackage[] ps,
            ExtendedHeaderComponent hc,
            ExtendedAppletComponent ac,
            ImportComponent ic,
            ConstantPoolComponent kc,
            ExtendedClassComponent cc,
            ExtendedMethodComponent methodc,
            StaticFieldComponent sc,
            ExtendedReferenceLocationComponent rlc,
            ExtendedExportComponent ec,
            ExtendedDescriptorComponent dc,
            ExtendedDebugComponent debugCmp,
            StaticResourceComponent resourceCmp
            ) {

        // The parent constructor sets this component's tag to 2 through its instanceof chain.
        super(ps);

        //Header, Import, ConstantPool, Class, Method, StaticField and
        //ReferenceLocation components are mandatory and should not be null
        if( hc == null || ic == null || kc == null || cc == null
                || methodc == null || sc == null || rlc == null ){

            // Applet, export, descriptor, debug and static resource may be null; their sizes are
            // then written as 0.
            throw new IllegalArgumentException();
        }

        //12 components + 1 directory component
        basicCount = 13;
        //construct components array, indexed by component tag
        component = new Object[basicCount+ 1];
                // The array has 14 slots so that index equals tag from 1 to 13; slot 0 stays null
                // and every loop starts at 1.
                component[1] = hc;
                // The directory holds itself so that its own size appears in the size list.
                component[2] = this;
                component[3] = ac;
                component[4]= ic;
                component[5] = kc;
                component[6] = cc;
                component[7] = methodc;
                component[8] = sc;
                component[9] = rlc;
                component[10]= ec;
                component[11] = dc;
                component[12] = debugCmp;
                component[COMPONENT_STATICRESOURCE] = resourceCmp;
                
    }

    /**
     * Returns the data size of component.
     * 8 components use 2 bytes, and 5 components (Method, ReferenceLocation,
     * ExtendedDescriptor, Debug and StaticResource) use 4 bytes to specify
     * their component sizes.
     */
    @Override
    public int dataSize(){
        // Traced against toByteArray(): 13 size fields at 2 bytes make 26, the five 4-byte fields
        // add 10 more, the three static-field shorts add 6 and the four one-byte counters add 4,
        // which is 46, the same as 26 + 9 + 10 + 1.
        return 2*basicCount + 9 + 10 + 1;
    }

    @Override
    protected byte [] toByteArray(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try{
            byte [] header = super.toByteArray();
            // This header is 3 bytes, because the directory uses the 2-byte length form.
            dos.write(header, 0 , header.length);
            //component sizes
            for(int i=1; i < component.length; i++){
                // These tags must be the same as those ExtendedComponent gives a 4-byte length
                // field, or the written widths stop matching the components' own headers.
                if(i==7 || i==9
                        || i==11
                        || i==12 || i== COMPONENT_STATICRESOURCE){
                    //methodComponent,referenceLocation, extendedDescriptor Debug, static resource component
                    if(component[i] == null) dos.writeInt(0);
                    else dos.writeInt(((ExtendedComponent)component[i]).dataSize());
                }
                else {
                    // Slots holding plain components are cast to Component; a component of any
                    // other type here would fail with ClassCastException.
                    if(component[i] == null) dos.writeShort(0);
                    else if(component[i] instanceof ExtendedComponent)
                        dos.writeShort(((ExtendedComponent)component[i]).dataSize());
                    else
                        dos.writeShort(((Component)component[i]).dataSize());
                }
            }
            //image size
            dos.writeShort(((StaticFieldComponent)component[8]).getImageSize());
            //array_init size & count
            dos.writeShort(((StaticFieldComponent)component[8]).getArrayInitCount());
            // Slots 4, 7 and 8 are mandatory in the constructor, so these casts never see null;
            // only the applet slot, which may be null, falls back to a count of 0.
            dos.writeShort(((StaticFieldComponent)component[
                    8]).getArrayInitSize());
            //imported package counter
            dos.writeByte(((ImportComponent)component[4]).count());
            //counter of applets
            if(component[3] != null)
                dos.writeByte(((ExtendedAppletComponent)component[3]).count());
            else
                dos.writeByte(0);
            //direct block counter
            dos.writeByte(((ExtendedMethodComponent)component[7]).getNumberOfBlocks());
            //custom component counter
            dos.writeByte(customCount);
            dos.flush();
        } catch(IOException ioe){
            // Callers would get a zero-length array on this path.
            return new byte[0];
        }

        // Any field added here needs a matching change to the fixed total in dataSize().
        assert (this.size() == bos.size()) : "size() != bos.size()";

        return bos.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("Component Sizes:");
        // Lists the same sizes as toByteArray() in tag order, though without marking which are
        // 4-byte fields.
        for(int i=1; i < component.length; i++){
            if(component[i] == null) sb.append(" " +0);
            else if(component[i] instanceof ExtendedComponent)
                sb.append(" "+((ExtendedComponent)component[i]).dataSize());
            else {
                sb.append(" "+((Component)component[i]).dataSize());
            }
        }
        sb.append(Msg.eol);
        StaticFieldComponent tmp = ((StaticFieldComponent)component[
                8]);
        sb.append("Image Size: "+tmp.getImageSize()+Msg.eol);
        sb.append("Array Init Count: "+tmp.getArrayInitCount()+Msg.eol);
        sb.append("Array Init Size: "+tmp.getArrayInitSize()+Msg.eol);
        sb.append("Import Count: "
                +((ImportComponent)component[4]).count()
                +Msg.eol);
        // The applet component may be null, and the count then shows as 0.
        ExtendedAppletComponent eac = (ExtendedAppletComponent)component[3];
        sb.append("Applet Count: "
                +(eac!=null?eac.count():0)
                +Msg.eol);
        sb.append("Custom Count: " + customCount+Msg.eol);

        return sb.toString();
    }


}
