/*
 * Collects class descriptor entries per package and writes them as one extended descriptor
 * component: a one-byte package count, then for each package a one-byte class count and that
 * package's class entries, and finally the type descriptor table. Each class entry is built with
 * the shared typeDescInfo, so classes must be added before size() or toByteArray() is called.
 * dataSize() and toByteArray() walk the same structure in the same order, and the assertion in
 * toByteArray() checks that they agree.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ExtendedDescriptorComponent extends ExtendedComponent{

    /**
     * Outer index is the package token and inner vectors hold that package's classes in insertion
     * order.
     */
    protected Vector<Vector<DescriptorComponent.ClassDescriptorInfo>> classVector;
    protected TypeDescriptorInfo typeDescInfo;

    public ExtendedDescriptorComponent(BundleMerger bundle) {
        super(bundle.getPackages());

        classVector = new Vector<Vector<DescriptorComponent.ClassDescriptorInfo>>();
        typeDescInfo = new TypeDescriptorInfo(bundle);
    }

    /**
     * Adds the class to the class descriptor info of the given package.
     * If the size limit is exceeded, raises error.
     */
    public void add(JCClass c, int packageToken) throws ConverterException{
        //Add new package to Vector
        if(packageToken >= classVector.size()){
            // Vector.add at an index accepts only an index no larger than the current size, so a
            // new package token must equal the number of packages seen so far.
            classVector.add(packageToken, new Vector<DescriptorComponent.ClassDescriptorInfo>());
        }
        // The class count is written as a single byte, so each package is capped at 255 entries;
        // the 256th class reports error cap.5 and throws.
        if(classVector.get(packageToken).size() < 255){
            DescriptorComponent.ClassDescriptorInfo cd =
                    new DescriptorComponent.ClassDescriptorInfo(c, typeDescInfo);
            classVector.get(packageToken).addElement(cd);
        }
        else {
            Msg.error("cap.5",null);
            throw new ConverterException();
        }
    }

    @Override
    public int dataSize() {
        // Starts with one byte for the package count. Example: one package with two 10-byte class
        // entries and a 6-byte type table gives 1 + 1 + 20 + 6 = 28.
        int size = 1;
        for(Vector<DescriptorComponent.ClassDescriptorInfo> vcd : classVector){
            size++; // class count
            for(DescriptorComponent.ClassDescriptorInfo cd : vcd){
                // The true argument is also passed to toByteArray(true) below, so each entry's
                // counted size matches what is written for it.
                size += cd.size(true);
            }
        }
        size += typeDescInfo.size();

        return size;
    }

    @Override
    protected byte[] toByteArray() {

        // The buffer is presized from size(), which adds the 5-byte header because this component
        // uses a 4-byte length field.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(this.size());
        DataOutputStream dos = new DataOutputStream(bos);

        try{
            byte [] header = super.toByteArray();
            dos.write(header,0,header.length);

            // Written as one byte, so only the low 8 bits of the package count are kept.
            dos.writeByte(classVector.size()); // package count

            for(Vector<DescriptorComponent.ClassDescriptorInfo> vcd : classVector){
                dos.writeByte(vcd.size());
                for(DescriptorComponent.ClassDescriptorInfo cd : vcd){
                    byte [] array = cd.toByteArray(true);
                    dos.write(array,0,array.length);
                }
            }
            byte [] types = typeDescInfo.toByteArray();
            dos.write(types, 0, types.length);

            dos.flush();

        } catch(IOException ioe){
            // The in-memory streams do not throw IOException in practice; if one did, callers
            // would get a zero-length array.
            return new byte[0];
        }

        // The assertion catches any change to the write order that is not also made in dataSize().
        assert (this.size() == bos.size()) : "size() != bos.size()";
        
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("Package count: " + classVector.size() + Msg.eol);

        for(Vector<DescriptorComponent.ClassDescriptorInfo> vcd : classVector){
            sb.append("Count: " + vcd.size() + Msg.eol);
            for(DescriptorComponent.ClassDescriptorInfo cd : vcd){
                sb.append("Class_descriptor_info: "+Msg.eol);
                sb.append(cd);
                sb.append(Msg.eol);
            }
        }
        sb.append("type_descriptor_info:" + Msg.eol);
        sb.append(typeDescInfo);
        return sb.toString();
    }


}
