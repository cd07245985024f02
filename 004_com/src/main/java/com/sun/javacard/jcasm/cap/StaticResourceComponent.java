/*
 * Reads the static resource files named by an extended conversion profile and serialises them as a
 * tag-13 extended component. The constructor runs build once to load each file's bytes into
 * resourceVector, and the other methods then work from that vector. toByteArray writes the header
 * from the superclass, then a 2-byte count, then all id/length pairs, then all resource bytes in
 * the same order. When there are no entries, the size is 0 and the serialised form is an empty
 * array.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ExtendedConversionProfile;
import com.sun.javacard.converter.StaticResourceProfile;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class StaticResourceComponent extends ExtendedComponent {

    /**
     * Holds entries in profile order; build populates it, and every sizing and serialising method
     * reads it.
     */
    protected Vector<ResourceEntry> resourceVector = new Vector<ResourceEntry>();

    public StaticResourceComponent(ExtendedConversionProfile cp) {
        super(13, "staticresource");
        build(cp);
        return;
    }

    public int size() {
        // A component with no resources contributes no bytes at all.
        if (this.count() == 0) return 0;
        return super.size();
    }

    /** Size of component, excluding tag and 4-byte size
     */
    public int dataSize() {
        if (this.count() == 0) return 0;
        // 2 bytes for the count, then 6 plus the data length for each entry; one 100-byte resource
        // gives 2 + 106 = 108.
        int size = 2;
        for(ResourceEntry re : resourceVector) {
            size += re.getSize();
        }
        return size;
    }

    int count(){
        return this.resourceVector.size();
    }

    protected byte[] toByteArray() {
        // With no entries, nothing is emitted, not even the superclass header.
        if (this.size() == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
        	// The header comes from the superclass, and the body layout follows it.
        	byte[] header = super.toByteArray();
        	dos.write(header, 0, header.length);
            // The table of id/length pairs comes first, followed by the data blobs, so a reader
            // can locate each blob from the lengths before it.
            dos.writeShort(this.count());
            for(ResourceEntry re : resourceVector) {
                byte[] array = re.toByteArray();
                dos.write(array, 0, array.length);
            }
            for(ResourceEntry re : resourceVector) {
                byte[] array = re.dataToByteArray();
                dos.write(array, 0, array.length);
            }
        	dos.flush();
        } catch (IOException e) {
        	// Any write error yields an empty array instead of a partial component.
        	return new byte[0];
        }
        // With assertions enabled, this checks that the reported size matches the bytes actually
        // written.
        assert size() == bos.size(): "size() != bos.size()";
        return bos.toByteArray();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("Count: ").append(this.resourceVector.size()).append(Msg.eol);
        for(ResourceEntry re : resourceVector) {
            sb.append(re.toString()).append(Msg.eol);
        }
        return sb.toString();

    }

    private void build(ExtendedConversionProfile cp) {

        FileInputStream fis = null;

        try {
            for (StaticResourceProfile rp : cp.staticResourceProfiles) {
                fis = new FileInputStream(rp.resourcePath);
                File rfile = new File(rp.resourcePath);
                // The buffer length comes from the file size on disk, and one read call must fill
                // it; otherwise the file is treated as unreadable.
                byte resData[] = new byte[(int)rfile.length()];
                if (fis.read(resData) != resData.length) {
                    fis.close();
                    throw new IOException("Static resource could not be fully read");
                }
                // The profile id is cast to short, keeping only its low 16 bits for the 2-byte id
                // field.
                resourceVector.addElement(new ResourceEntry((short)rp.id, resData));
            	fis.close();
            }
        } catch (IOException e) {
            // After the first failure the error is reported and the remaining profiles are
            // skipped; entries already read remain.
            Notifier.error("converter.18", "StaticResources.capx");
        } finally {
            // Closes the last opened stream whether the loop finished or failed, and ignores any
            // exception from closing.
            try {
                if(fis!= null) fis.close();
            } catch (Exception excp) {}
        }
    }

    /**
     * A single resource: its id plus its complete contents in memory.
     */
    static class ResourceEntry {
        short rid;
        byte rdata[];

        ResourceEntry(short id, byte[] data) {
            this.rid = id;
            this.rdata = data;
        }

        int getSize() {
            // Adds 6 for the 2-byte id and 4-byte length written by toByteArray.
            return rdata.length + 6;
        }

        byte[] toByteArray(){
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
            	// The id and length are written big-endian, and the payload goes out separately
            	// through dataToByteArray.
            	dos.writeShort(rid);
            	dos.writeInt(rdata.length);
            	dos.flush();
            } catch (IOException e) {
            	return new byte[0];
            }
            return bos.toByteArray();
        }

        byte[] dataToByteArray(){
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.write(rdata, 0, rdata.length);
                dos.flush();
            } catch (IOException e) {
                return new byte[0];
            }
            return bos.toByteArray();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Resource_id: ").append(this.rid);
            sb.append(", Resource_data_length: ").append(this.rdata.length);
            // Lists every data byte, so the output grows with the resource size.
            sb.append(", Resource_data: ").append(Arrays.toString(this.rdata));
            return sb.toString();
        }
    }
}
