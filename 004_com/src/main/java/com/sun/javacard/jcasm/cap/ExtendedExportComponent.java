/*
 * Builds the extended export component from one ExportComponent per public package, holding the
 * first publicNumber packages of the bundle in token order. add() files a class under its package
 * token only if it is public or protected and either its package is a library or the class is a
 * shareable interface. Serialization writes the package count and then each package's export body,
 * stripping the 3-byte tag and size header that ExportComponent writes.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class ExtendedExportComponent extends ExtendedComponent{

    /**
     * Index is the package token; add() needs a token below publicNumber, since Vector.get throws
     * for any higher index.
     */
    Vector<ExportComponent> packageExports;

    public ExtendedExportComponent(JCPackage [] ps, int publicNumber){
        super(ps);

        packageExports = new Vector<ExportComponent>();

        // package_export_count  = publicNumber
        for (int i = 0; i < publicNumber; i++) {
            // Requires publicNumber to be no greater than ps.length, with the public packages
            // placed first in ps.
            packageExports.add(new ExportComponent(ps[i]));
        }
    }

    /**
     * Adds given JCClass to the export component.
     */
    public void add(JCClass c, int packageToken){

        ExportComponent packageExport = packageExports.get(packageToken);

        int attributes = c.getAttributes();

        if (Modifier.isPublic(attributes) || Modifier.isProtected(attributes)){

            // Library packages export every public or protected class; other packages export only
            // shareable interfaces.
            if(packageExport.isLibrary ||
                    (c.isShareable() && Modifier.isInterface(c.getAttributes()))){
                packageExport.exportVector.addElement(
                        new ExportComponent.ClassExportEntry(c, packageExport.isLibrary));
            }
        }
    }

    @Override
    public int dataSize() {
        // DataOutputStream.write(int) emits only the low 8 bits, so the package count takes one
        // byte.
        int size = 1;//package_count field

        for(ExportComponent packageExport : packageExports){
            //Take into account the tag and size fields
            size += packageExport.dataSize(true);
        }
        return size;
    }

    @Override
    public byte [] toByteArray(){

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            //dump header information
            byte []header = super.toByteArray();
            dos.write(header, 0, header.length);
            //dump package_count
            dos.write(packageExports.size());
            //Serialize package_exports array
            for(ExportComponent packageExport : packageExports){
                // The offset of 3 below matches the ordinary component header: a 1-byte tag
                // followed by a 2-byte size.
                byte [] array = packageExport.toByteArray(true);
                //Avoid writing the Component's tag and size fields
                dos.write(array, 3, array.length-3);
            }

            dos.flush();
        } catch (IOException ioe){
            // Callers would get a zero-length array on this path.
            return new byte [0];
        }
        // The assertion fails whenever dataSize(true) counts bytes that are not written here, such
        // as the 3 skipped header bytes.
        assert (this.size() == bos.size()) : "size() != bos.size()";
        
        return bos.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("package_count: "+ packageExports.size() + Msg.eol);

        // Only used to label each entry with its package index.
        int count=0;
        for(ExportComponent packageExport : packageExports){
            sb.append("package_exports[" + count + "]: " +
                    packageExport.toString());
            sb.append(Msg.eol);
            count++;
        }


        return sb.toString();
    }

}
